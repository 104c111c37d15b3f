/*
 * Stand-in for the ad service's listener base class.
 */
package com.facebook.ads;

/**
 * Only this callback is here; the ad library's class implements several more.
 */
public abstract class AbstractAdListener {

    public void onInterstitialDismissed(Ad ad) {
    }
}
