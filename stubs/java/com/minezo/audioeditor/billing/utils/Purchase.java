// Stand-in for the Play in-app billing service (an owned product): no store can be reached here.
package com.minezo.audioeditor.billing.utils;

public class Purchase {
    private final String mSku;

    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
