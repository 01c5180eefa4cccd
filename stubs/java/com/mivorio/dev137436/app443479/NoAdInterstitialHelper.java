// Stand-in for an ad network's interstitial: no ad ever loads or shows, so showWithCallback runs
// its action at once.
package com.mivorio.dev137436.app443479;

import android.app.Activity;

public class NoAdInterstitialHelper extends InterstitialHelperBase {
    private final AdDisplayTiming timing;

    public NoAdInterstitialHelper(AdDisplayTiming timing) {
        this.timing = timing;
    }

    @Override
    protected boolean showAd(Activity activity) {
        return false;
    }

    @Override
    protected AdDisplayTiming getRunTiming() {
        return timing;
    }

    @Override
    protected void loadAd() {
    }

    @Override
    protected boolean isReady(Activity activity) {
        return false;
    }

    @Override
    protected boolean isAdLoaded() {
        return false;
    }
}
