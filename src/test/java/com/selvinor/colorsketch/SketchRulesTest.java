/*
 * Tests the pixel helpers directly on small arrays, each result worked out by hand: the clamped
 * minimum, the three blends, the in-place blur and the choice of sample size.
 */
package com.selvinor.colorsketch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.BitmapFactory;

import com.example.filter2.Filter2;
import com.filters.filter.ApplyFilters;
import com.selvinor.colorsketch.util.BitmapSampler;

import org.junit.Test;

/** The pixel rules that the sketch styles are made of. */
public class SketchRulesTest {
    /**
     * LOW_RED lowers only red to 0x10 and LOW_GREEN only green to 0x20, so a minimum that meets
     * both gives 0xff1020ff.
     */
    static final int W = 0xffffffff;
    static final int LOW_RED = 0xff10ffff;
    static final int LOW_GREEN = 0xffff20ff;

    @Test
    public void minimumTakesEachChannelOverTheClampedSquare() {
        int[] pixels = {LOW_RED, W, W,
                W, W, LOW_GREEN};
        int both = 0xff1020ff;
        // Radius 1 on a 3x2 image reaches both rows, so the rows match; the middle column sees
        // both low pixels, each end column only the one on its side.
        assertArrayEquals(new int[]{LOW_RED, both, LOW_GREEN, LOW_RED, both, LOW_GREEN},
                Filter2.getMinimumBitmap(pixels, 1, 3, 2));
        // The input array is left as it was.
        assertEquals(LOW_RED, pixels[0]);
    }

    @Test
    public void sketchIsAColourDodgeOfTheGrayBase() {
        int[] gray = {0x00808080, 0xff808080, 0xff402010, 0xffc8c8c8};
        int[] blend = {0x00000000, 0xffffffff, 0xff808080, 0xff404040};
        // The result is the blend array itself, not a copy.
        assertSame(blend, ApplyFilters.applySketch(gray, blend));
        // Alpha 0 becomes 0xff; top 255 gives white; 0x10 over 0x80 gives 16 * 255 / 127 = 32; 200
        // over 64 gives 267, clamped to 255.
        assertArrayEquals(new int[]{0xff808080, W, 0xff804020, W}, blend);
        assertEquals(0xff402010, gray[2]);
    }

    @Test
    public void multiplyAndColourWriteIntoTheirFirstArray() {
        int[] a = {0xffff8040};
        assertSame(a, ApplyFilters.applyMultiply(a, new int[]{0xff80ff80}));
        // 0x40 * 0x80 / 255 = 32 and 255 * 128 / 255 = 128.
        assertEquals(0xff808020, a[0]);

        int[] sketch = {0xff808080, W, 0xff000000};
        int red = 0xffff0000;
        assertSame(sketch, ApplyFilters.applyColor(sketch, new int[]{red, red, red}));
        // Gray 128 under red shifts to 306.5, 51.5, 51.5, and scaling by 127 / 178.5 gives 255,
        // 74, 74; white and black have their luminosity at an end, so the scale is 0 and they
        // stay.
        assertArrayEquals(new int[]{0xffff4a4a, W, 0xff000000}, sketch);
    }

    @Test
    public void blurAveragesTheWindowInPlaceAndIsOpaque() {
        int[] rows = {0, 0, 150, 0, 0,
                0, 0, 150, 0, 0,
                0, 0, 0, 0, 0};
        assertSame(rows, StackBlur.blurPixels(rows, 1, 5, 3));
        // Horizontally 150 spreads to 50 over three pixels; vertically rows 0, 1 and 2 average
        // rows {0, 0, 1}, {0, 1, 2} and {1, 2, 2}.
        int b = 0xff000000, r0 = 0xff000032, r1 = 0xff000021, r2 = 0xff000010;
        assertArrayEquals(new int[]{b, r0, r0, r0, b, b, r1, r1, r1, b, b, r2, r2, r2, b}, rows);
    }

    @Test
    public void sampleSizeIsTheLargestPowerOfTwoKeepingBothSides() {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.outWidth = 1224;
        bounds.outHeight = 918;
        BitmapSampler sampler = new BitmapSampler(null);
        assertEquals(2, sampler.calculateInSampleSize(bounds, 612, 459));
        assertEquals(2, sampler.calculateInSampleSize(bounds, 300, 459));
        // 1224x918 halves to 612x459, 306x229 and 153x114; the next halving would give 76 wide,
        // under 100, so 8.
        assertEquals(8, sampler.calculateInSampleSize(bounds, 100, 100));
        // 2000 is wider than the image, so nothing is halved.
        assertEquals(1, sampler.calculateInSampleSize(bounds, 2000, 100));
    }
}
