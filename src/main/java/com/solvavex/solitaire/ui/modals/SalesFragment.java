/*
 * Shows a sale offer in a web view and sends a tap on its buy control into the store purchase
 * flow. The static factory packs the sale and display type into the arguments, and
 * setParams(Bundle) reads them back. initSale asks the sales helper for the current sale when none
 * was supplied. loadItems looks up store items for the sale's SKUs, passes their prices to the web
 * view and loads the sale URL. The display type decides how Back behaves, the screen name and
 * whether buy intention is tracked. A "sale" analytics event records a buy tap or a dismissal.
 */
package com.solvavex.solitaire.ui.modals;

import android.os.Bundle;
import android.view.View;

import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.models.MagicStoreItem;
import com.solvavex.solitaire.sales.cdn.SaleInfo;
import com.solvavex.solitaire.ui.views.BaseButton;
import com.solvavex.solitaire.ui.views.CustomWebView;

import net.zenvevik.android.utils.Logger;

public class SalesFragment extends MagicStoreFragment
{
	/**
	 * Stored in the arguments by ordinal, so reordering these constants changes which type
	 * existing arguments decode to.
	 */
	public enum DisplayType
	{
		AppStart,
		InGame,
		InCooldown,
		EndTourney,
		BuyIntention,
		Debug
	};

	/**
	 * Kept when the arguments carry no "display_type" key.
	 */
	DisplayType mType = DisplayType.InCooldown;
	SaleInfo mSaleInfo;

	CustomWebView mSaleWebView;
	/**
	 * Built in onActivityCreated and used only as the source view handed to onClickStoreItem when
	 * buying.
	 */
	private BaseButton baseView;
	private boolean mTransparrent = false;

	/**
	 * Example: get(InGame, sale) stores ordinal 1 under "display_type" and the sale itself as a
	 * Serializable under "sale_info".
	 */
	public static SalesFragment get(DisplayType type, SaleInfo saleInfo){
		SalesFragment fragment = new SalesFragment();
		Bundle b = new Bundle();
		b.putSerializable("sale_info", saleInfo);
		b.putInt("display_type", type.ordinal());
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	protected void setParams(Bundle b)
	{
		super.setParams(b);

		// Each field is overwritten only when its key is present, so missing keys keep the
		// defaults; an ordinal outside values() would throw.
		if(b.containsKey("display_type"))
			mType = DisplayType.values()[b.getInt("display_type")];

		if(b.containsKey("sale_info"))
			mSaleInfo = (SaleInfo)b.getSerializable("sale_info");
	}

	public SalesFragment setParams(DisplayType type, SaleInfo sale){
		mType = type;
		setSale(sale);
		return this;
	}

	public SalesFragment setSale(SaleInfo mSaleInfo) {
		this.mSaleInfo = mSaleInfo;
		return this;
	}

	public SalesFragment setTransparrent(boolean transparrent_) {
		this.mTransparrent = transparrent_;
		return this;
	}


	@Override
	protected int getLayoutId()
	{
		return R.layout.fragment_sale;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		checkValid();

		if (getNavManager() == null || getNavManager().getMagicHelper() == null)
			return;

		GoogleAnalyticsHandler.trackMagicStore(
				getNavManager().getCurrentGameRound(),
				EventDefinitions.ActionStore.open,
				EventDefinitions.LabelStore.sale,
				getNavManager().getMagicHelper().getAvailableMagic());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		baseView = new BaseButton(getActivity()) {
			@Override
			public int getBackgroundId() {
				return R.drawable.bg_button_orange_universal;
			}
		};
		// Rotation stays locked while the sale is shown and is unlocked again in onBackPressed
		// before closing.
		initSale();
		setCanRotate(false);
	}

	protected void initSale(){
		// A sale is fetched only outside local debug and only when none was passed in; whether the
		// user is a buyer selects which current sale is returned.
		if (!getNavManager().getSalesHelper().isLocalDebug() && mSaleInfo == null)
			setSale(getNavManager().getSalesHelper().getCurrentSale(getNavManager().getMagicHelper().isUserBuyer()));
	}

	public boolean checkValid()
	{
		return true;
	}


	@Override
	protected void loadItems()
	{
		if (!checkValid())
			return;

		mSaleWebView = findViewById(R.id.webview,CustomWebView.class);

		// The current SKU and the old SKU each resolve to a store item, giving the two prices
		// handed to the web view.
		MagicStoreItem smallItem = getNavManager().getMagicHelper().getMagicItem(mSaleInfo.getSku());
		MagicStoreItem largeItem = getNavManager().getMagicHelper().getMagicItem(mSaleInfo.getOldSku());


		// if user is a dolphin, use dolphin package sku
		if (Config.enabled((FeatureDef.FT_ENABLE_DOLPHIN_SALE_PACKAGE)) && getNavManager().getMagicHelper().isUserDolphin()){

			// The dolphin item replaces both prices only when it resolves; otherwise the regular
			// pair stays.
			MagicStoreItem sItem_ = getNavManager().getMagicHelper().getMagicItem(mSaleInfo.getSku_dolphin());
			if (sItem_ != null){
				smallItem = sItem_;
				largeItem = sItem_;
			}
		}

		// An unresolved item shows as an empty price string rather than null.
		mSaleWebView.setPrices(smallItem != null ? smallItem.getPriceDisplay() : "", largeItem != null ? largeItem.getPriceDisplay() : "");

		mSaleWebView.setup(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBuyClicked();
			}
		}, new CustomWebView.IOnFinish()
		{
			@Override
			public void onSuccess()
			{
				// The page can finish loading after the fragment is detached, so onLoad is skipped
				// then.
				if(isAdded() == false) return;

				mSaleWebView.onLoad();
			}
		}, mTransparrent);

		String webViewUrl = getWebViewUrl();

		mSaleWebView.loadUrl(webViewUrl);
	}

	private String getWebViewUrl(){
		String url = getNavManager().getSalesHelper().getWebViewUrl(mSaleInfo, true);
		Logger.d("getWebViewUrl:"+url);
		return url;
	}

	private void onBuyClicked()
	{
		if (mSaleInfo == null)
			return;

		boolean buy = true;
		String skuId = mSaleInfo.getSku();

		// The buy tap is logged with buy=true after the store item is handed to the normal store
		// click flow.
		if(skuId != null)
		{
			MagicStoreItem item = getNavManager().getMagicHelper().getMagicItem(skuId);
			onClickStoreItem(baseView, item);
			AnalyticsHelper.logEvent("sale" ,AnalyticsHelper.getSaleParams(buy, mSaleInfo));
		}
	}

	@Override
	public boolean onBackPressed()
	{
		if(getNavManager() == null) return false;

		// In Debug mode Back reloads the sale page and consumes the event instead of closing.
		if(mType == DisplayType.Debug)
		{
			loadItems();
			return true;	//Debug sales
		}

		// A close without buying is logged with buy=false, but only when the sale has a SKU.
		if(mSaleInfo != null && mSaleInfo.getSku() != null) {
			AnalyticsHelper.logEvent("sale", AnalyticsHelper.getSaleParams(false, mSaleInfo));
		}

		setCanRotate(true);

		return super.onBackPressed();
	}

	@Override
	public String getScreenName() {
		// Example: type InGame with SKU "x" gives "Sale InGame x"; with no sale or no SKU the name
		// is "".
		String sku = "";
		if (mSaleInfo != null && mSaleInfo.getSku() != null)
			sku = mSaleInfo.getSku();
		else
			return "";

		return "Sale " + mType.name() + " " +sku;
	}

	@Override
	protected EventDefinitions.Category getCategory() {
		return EventDefinitions.Category.store_sale;
	}


	@Override
	public boolean trackBuyIntention() {
		// EndTourney and BuyIntention displays opt out; every other type uses the inherited
		// decision.
		if(mType == DisplayType.EndTourney || mType == DisplayType.BuyIntention)
			return false;
		else
			return super.trackBuyIntention();
	}

	@Override
	protected boolean isBuyIntention(){
		return mType == DisplayType.BuyIntention;
	}
}
