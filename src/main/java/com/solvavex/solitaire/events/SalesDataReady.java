package com.solvavex.solitaire.events;

import com.solvavex.solitaire.sales.cdn.Sales;

/**
 * Sales data arrived: either the sales list, or the package of one sale, named by its id.
 */
public class SalesDataReady extends BaseEvent {

    private Sales sales;
    private Long packageId;

    public SalesDataReady(Object sender, Sales sales) {
        super(sender);
        this.sales = sales;
    }

    public SalesDataReady(Object sender, Long packageId) {
        super(sender);
        this.packageId = packageId;
    }

    public Sales getSales() {
        return sales;
    }

    public boolean hasPackageId() {
        return packageId != null;
    }

    public Long getPackageId() {
        return packageId;
    }
}
