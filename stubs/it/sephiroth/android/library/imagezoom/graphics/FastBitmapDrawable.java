/*
 * Stand-in for the image zoom library's bitmap drawable: a BitmapDrawable whose a(Bitmap) puts a
 * new bitmap in it.
 */
package it.sephiroth.android.library.imagezoom.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class FastBitmapDrawable extends BitmapDrawable {

    public FastBitmapDrawable(Resources resources, Bitmap bitmap) {
        super(resources, bitmap);
    }

    /** setBitmap */
    public void a(Bitmap bitmap) {
        setBitmap(bitmap);
    }
}
