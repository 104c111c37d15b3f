/*
 * Computes a per-channel minimum of a packed ARGB image in one pass. It reads the input and writes
 * a fresh array, so the caller's pixels stay untouched.
 */
package com.example.filter2;

/**
 * Minimum filter over ARGB pixels.
 */
public class Filter2 {

    /**
     * Returns a new array in which each channel of each pixel is the minimum of that channel over
     * the (2 * radius + 1) square around it; neighbours past an edge repeat the edge pixel.
     */
    public static int[] getMinimumBitmap(int[] pixels, int radius, int w, int h) {
        int[] result = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Each channel starts at 255, the most a channel can hold, so any neighbour lowers
                // it or leaves it; with a negative radius no neighbour is read and the pixel comes
                // out 0xffffffff.
                int a = 255, r = 255, g = 255, b = 255;
                for (int dy = -radius; dy <= radius; dy++) {
                    // Clamping y + dy to 0..h-1 repeats the edge row, e.g. y = 0, dy = -1 reads
                    // row 0 again.
                    int row = Math.min(h - 1, Math.max(0, y + dy)) * w;
                    for (int dx = -radius; dx <= radius; dx++) {
                        int p = pixels[row + Math.min(w - 1, Math.max(0, x + dx))];
                        // The unsigned shift keeps alpha in 0..255; a signed shift would make an
                        // opaque pixel's alpha -1, which would win every minimum.
                        a = Math.min(a, p >>> 24);
                        r = Math.min(r, (p >> 16) & 0xff);
                        g = Math.min(g, (p >> 8) & 0xff);
                        b = Math.min(b, p & 0xff);
                    }
                }
                result[y * w + x] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        return result;
    }
}
