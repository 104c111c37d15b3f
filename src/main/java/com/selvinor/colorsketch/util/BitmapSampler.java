/*
 * Chooses a power-of-two inSampleSize for the real decode from the outWidth and outHeight that a
 * bounds-only decode filled in.
 */
package com.selvinor.colorsketch.util;

import android.content.Context;
import android.graphics.BitmapFactory;

/**
 * Picks the subsampling for a decode from the bounds that a first decode read.
 */
public class BitmapSampler {

    public BitmapSampler(Context context) {
    }

    /**
     * The largest power of two that, dividing both sides of the image, keeps each at least the
     * requested size.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Doubling stops before either side would drop under its request; e.g. 1224x918 asked for
        // 100x100 reaches 8, since 16 would give 76 wide. A request larger than the image keeps 1.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
