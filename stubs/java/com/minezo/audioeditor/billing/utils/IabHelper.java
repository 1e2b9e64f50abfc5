// Stand-in for the Play in-app billing service, which cannot be reached here. Setup succeeds, the
// inventory lists the three products with prices from a fixed table and owns nothing, and every
// purchase flow answers unpaid. Only a test's own call to setBought can mark a product as owned.
package com.minezo.audioeditor.billing.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class IabHelper {

    private static final Map<String, String> PRICES = new LinkedHashMap<>();
    static {
        PRICES.put("audioshop_remove_ads", "$1.99");
        PRICES.put("audiohshop_premium", "$4.99");
        PRICES.put("audioshop_active_development", "$9.99");
    }
    private static final Set<String> sBought = new HashSet<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDisposed = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** For tests only: marks a product as owned (or not) in the stand-in store. */
    public static void setBought(String sku, boolean bought) {
        if (bought) {
            sBought.add(sku);
        } else {
            sBought.remove(sku);
        }
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(IabResult.RESULT_OK));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        for (Map.Entry<String, String> entry : PRICES.entrySet()) {
            inventory.addSkuDetails(entry.getKey(), new SkuDetails(entry.getValue()));
            if (sBought.contains(entry.getKey())) {
                inventory.addPurchase(new Purchase(entry.getKey()));
            }
        }
        mHandler.post(() -> {
            if (!mDisposed) {
                listener.onQueryInventoryFinished(new IabResult(IabResult.RESULT_OK), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        mHandler.post(() -> {
            if (!mDisposed) {
                listener.onIabPurchaseFinished(new IabResult(IabResult.RESULT_UNPAID), null);
            }
        });
    }

    public void dispose() {
        mDisposed = true;
    }
}
