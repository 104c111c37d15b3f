/*
 * Stand-in for the analytics service's HitBuilders, kept under its obfuscated name.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class e {

    /** ScreenViewBuilder */
    public static class c {

        /** build */
        public Map<String, String> a() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
