/*
 * Stand-in for the support library's ActivityCompat, kept under its obfuscated name.
 */
package android.support.v4.a;

import android.app.Activity;

public class a {

    /** requestPermissions */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        // Calls the framework method directly, unlike ActivityCompat, which also serves releases
        // before API 23.
        activity.requestPermissions(permissions, requestCode);
    }
}
