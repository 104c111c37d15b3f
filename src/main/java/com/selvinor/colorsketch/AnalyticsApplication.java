/*
 * Keeps one application-wide tracker. It is made on the first request and returned to every later
 * caller.
 */
package com.selvinor.colorsketch;

import android.app.Application;

import com.google.android.gms.analytics.h;

/**
 * Hands out the one analytics tracker that every screen reports to.
 */
public class AnalyticsApplication extends Application {
    private h tracker;

    /**
     * Synchronized so two threads asking at once cannot each make one.
     */
    public synchronized h getTracker() {
        if (tracker == null) {
            tracker = new h();
        }
        return tracker;
    }
}
