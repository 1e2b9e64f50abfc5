// Stand-in for the Play in-app billing service (IabHelper's result): no store can be reached here.
package com.minezo.audioeditor.billing.utils;

public class IabResult {
    public static final int RESULT_OK = 0;
    public static final int RESULT_UNPAID = 1;

    private final int mResponse;

    public IabResult(int response) {
        mResponse = response;
    }

    public boolean isSuccess() {
        return mResponse == RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
