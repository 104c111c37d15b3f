/*
 * Stand-in for the image zoom library's base view: an ImageView that shows the bitmap it is given
 * in a FastBitmapDrawable, fitted to the view.
 */
package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

public class ImageViewTouchBase extends ImageView {

    /**
     * Only FIT_TO_SCREEN here; the library also has NONE and FIT_IF_BIGGER.
     */
    public enum DisplayType {
        FIT_TO_SCREEN
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisplayType(DisplayType type) {
        // Ignores the type and always uses FIT_CENTER, whereas the library scales through its own
        // matrix.
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        setImageDrawable(new FastBitmapDrawable(getResources(), bitmap));
    }

    public FastBitmapDrawable getFastBitmapDrawable() {
        return (FastBitmapDrawable) getDrawable();
    }
}
