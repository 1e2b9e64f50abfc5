// Stand-in for InMobi's InMobiInterstitial (ad service, not served): no ad ever loads or shows, so
// its listener never fires.
package com.inmobi.ads;

import android.content.Context;

import com.inmobi.ads.listeners.InterstitialAdEventListener;

public class InMobiInterstitial {

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
    }

    public void load() {
    }

    public void show() {
    }
}
