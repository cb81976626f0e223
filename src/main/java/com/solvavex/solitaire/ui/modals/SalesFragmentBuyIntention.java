package com.solvavex.solitaire.ui.modals;

public class SalesFragmentBuyIntention extends SalesFragment
{

	/**
	 * Init the sale from the bundled asset.
	 */
	@Override
	protected void initSale(){
		// This skips the local-debug check and replaces any sale already set.
		setSale(getNavManager().getSalesHelper().getAssetSaleInfo("35_magic_scheduled_sale"));
	}

}
