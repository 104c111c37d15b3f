/*
 * Stand-in for the support library's FragmentActivity, kept under its obfuscated name: a framework
 * Activity whose f() hands out its fragment manager.
 */
package android.support.v4.a;

import android.app.Activity;

public class i extends Activity {

    /** getSupportFragmentManager */
    public n f() {
        // Gives a new n on every call, whereas FragmentActivity returns one manager.
        return new n(getFragmentManager());
    }
}
