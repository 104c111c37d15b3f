/*
 * Stand-in for the support library's FragmentManager, kept under an obfuscated name; it hands on to
 * the framework's android.app.FragmentManager.
 */
package android.support.v4.a;

import android.app.FragmentManager;

public class n {
    private final FragmentManager manager;

    n(FragmentManager manager) {
        this.manager = manager;
    }

    /** beginTransaction */
    public r a() {
        return new r(manager.beginTransaction());
    }

    /** popBackStack */
    public void b() {
        manager.popBackStack();
    }
}
