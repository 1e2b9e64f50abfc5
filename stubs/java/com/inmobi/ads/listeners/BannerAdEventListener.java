// Stand-in for InMobi's BannerAdEventListener (ad service, not served).
package com.inmobi.ads.listeners;

import com.inmobi.ads.InMobiBanner;

public abstract class BannerAdEventListener {

    public void onAdLoadSucceeded(InMobiBanner banner) {
    }
}
