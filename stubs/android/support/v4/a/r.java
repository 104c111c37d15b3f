/*
 * Stand-in for the support library's FragmentTransaction, kept under its obfuscated name; it hands
 * on to the framework's android.app.FragmentTransaction.
 */
package android.support.v4.a;

import android.app.FragmentTransaction;

public class r {
    private final FragmentTransaction transaction;

    r(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /** add */
    public r a(int containerViewId, h fragment, String tag) {
        transaction.add(containerViewId, fragment, tag);
        return this;
    }

    /** addToBackStack */
    public r a(String name) {
        transaction.addToBackStack(name);
        return this;
    }

    /** hide */
    public r b(h fragment) {
        transaction.hide(fragment);
        return this;
    }

    /** commit */
    public int b() {
        return transaction.commit();
    }
}
