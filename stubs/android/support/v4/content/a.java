/*
 * Stand-in for the support library's ContextCompat, kept under its obfuscated name.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class a {

    /** checkSelfPermission */
    public static int b(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
