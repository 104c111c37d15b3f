/*
 * Stand-in for the ad service's interstitial. There is no ad service here, so no ad is ever loaded
 * and none is shown.
 */
package com.facebook.ads;

public class InterstitialAd implements Ad {
    private AbstractAdListener listener;

    /**
     * The listener is stored but never called, so onInterstitialDismissed never fires here.
     */
    public void setAdListener(AbstractAdListener listener) {
        this.listener = listener;
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean show() {
        return false;
    }
}
