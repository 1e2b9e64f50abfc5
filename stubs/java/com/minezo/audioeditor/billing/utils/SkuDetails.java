// Stand-in for the Play in-app billing service (a product's store details): no store can be reached here.
package com.minezo.audioeditor.billing.utils;

public class SkuDetails {
    private final String mPrice;

    SkuDetails(String price) {
        mPrice = price;
    }

    public String getPrice() {
        return mPrice;
    }
}
