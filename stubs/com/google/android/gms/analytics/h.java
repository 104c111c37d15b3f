/*
 * Stand-in for the analytics service's Tracker, kept under its obfuscated name. There is no
 * analytics service here: a hit is only written to the log, with the screen name it belongs to.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class h {
    private String screenName;

    /** setScreenName */
    public void a(String screenName) {
        this.screenName = screenName;
    }

    /** send */
    public void a(Map<String, String> hit) {
        Map<String, String> params = new HashMap<>(hit);
        params.put("&cd", screenName);
        Log.i("Analytics", "hit " + params);
    }
}
