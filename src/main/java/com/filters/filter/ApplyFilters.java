/*
 * Combines two packed ARGB arrays pixel by pixel with the blend rules a sketch is built from:
 * colour dodge, multiply and colour. Each method walks by index, overwrites one of its two
 * arguments and returns it, so calls chain and a caller must copy any input it still needs. The
 * other array must be at least as long as the one written, since it is indexed up to that length.
 */
package com.filters.filter;

/**
 * Per-pixel blends of ARGB arrays for the sketch. Each writes its result into one of the arrays it
 * is given and returns that array.
 */
public class ApplyFilters {

    /**
     * Colour dodge of the gray base by the blend, per channel base * 255 / (255 - blend), clamped
     * to 255, opaque. The result goes into blend, the working copy, so the base can serve again.
     */
    public static int[] applySketch(int[] gray, int[] blend) {
        for (int i = 0; i < blend.length; i++) {
            // Alpha starts at 0xff and only shifts 0, 8 and 16 are filled, so any input alpha is
            // dropped.
            int result = 0xff000000;
            for (int shift = 0; shift <= 16; shift += 8) {
                int base = (gray[i] >> shift) & 0xff;
                int top = (blend[i] >> shift) & 0xff;
                // top 255 would divide by zero, so it maps straight to 255; e.g. base 16 over top
                // 128 gives 16 * 255 / 127 = 32.
                int c = top >= 255 ? 255 : Math.min(255, base * 255 / (255 - top));
                result |= c << shift;
            }
            blend[i] = result;
        }
        return blend;
    }

    /**
     * Per channel a * b / 255, into a.
     */
    public static int[] applyMultiply(int[] a, int[] b) {
        for (int i = 0; i < a.length; i++) {
            int result = 0;
            // Shift runs to 24, so alpha is multiplied too, and the unsigned shift keeps that byte
            // positive; e.g. 0x40 * 0x80 / 255 = 32.
            for (int shift = 0; shift <= 24; shift += 8) {
                result |= (((a[i] >>> shift) & 0xff) * ((b[i] >>> shift) & 0xff) / 255) << shift;
            }
            a[i] = result;
        }
        return a;
    }

    /**
     * The luminosity of sketch with the hue and saturation of colors (the "color" blend mode),
     * into sketch; alpha is kept from sketch.
     */
    public static int[] applyColor(int[] sketch, int[] colors) {
        for (int i = 0; i < sketch.length; i++) {
            int s = sketch[i];
            int c = colors[i];
            float lum = luminosity((s >> 16) & 0xff, (s >> 8) & 0xff, s & 0xff);
            float r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            // Moving all three channels by the same d gives the colour the sketch pixel's
            // luminosity while keeping their differences; e.g. lum 128 against pure red's 76.5
            // gives d = 51.5.
            float d = lum - luminosity(r, g, b);
            r += d;
            g += d;
            b += d;
            // Brings channels that left 0..255 back in, keeping the luminosity.
            float min = Math.min(r, Math.min(g, b));
            float max = Math.max(r, Math.max(g, b));
            float scale = 1;
            if (min < 0) {
                // Every channel moves toward lum by the same factor, so the lowest lands on 0 and
                // lum stays fixed.
                scale = lum / (lum - min);
            } else if (max > 255) {
                // The same for the highest landing on 255: for red over gray 128, max 306.5 gives
                // scale 127 / 178.5, and green 51.5 becomes 74.
                scale = (255 - lum) / (max - lum);
            }
            sketch[i] = (s & 0xff000000)
                    | channel(lum + (r - lum) * scale) << 16
                    | channel(lum + (g - lum) * scale) << 8
                    | channel(lum + (b - lum) * scale);
        }
        return sketch;
    }

    private static float luminosity(float r, float g, float b) {
        return 0.3f * r + 0.59f * g + 0.11f * b;
    }

    /**
     * Rounds, then clamps to 0..255, so a value just outside the range cannot spill into the next
     * channel's bits.
     */
    private static int channel(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
