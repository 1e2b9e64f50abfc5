// Stand-in for InMobi's InMobiBanner (ad service, not served): an empty View; no ad ever loads, so
// its listener never fires.
package com.inmobi.ads;

import android.content.Context;
import android.view.View;

import com.inmobi.ads.listeners.BannerAdEventListener;

public class InMobiBanner extends View {

    public InMobiBanner(Context context, long placementId) {
        super(context);
    }

    public void load() {
    }

    public void setListener(BannerAdEventListener listener) {
    }

    public void destroy() {
    }
}
