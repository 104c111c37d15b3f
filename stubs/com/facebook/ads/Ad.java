/*
 * Stand-in for the ad service's Ad type. There is no ad service here.
 */
package com.facebook.ads;

/**
 * Declares no methods, unlike the ad library's Ad, which declares loadAd and destroy.
 */
public interface Ad {
}
