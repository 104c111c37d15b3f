package com.selvinor.colorsketch;

public class StackBlur {
    // Box-blurs the pixels in place (alpha is forced to opaque) and returns the same array.
    public static int[] blurPixels(int[] pix, int radius, int w, int h)
    {
        int wm = w - 1;
        int hm = h - 1;
        int wh = w*h;
        // Window width in pixels, for example radius 2 gives div 5.
        int div = radius + radius + 1;

        int r[] = new int[wh];
        int g[] = new int[wh];
        int b[] = new int[wh];
        int rsum, gsum, bsum, x, y, i, p, p2, yp, yi, yw;
        int vmin[] = new int[Math.max(w, h)];

        // No channel sum exceeds 255*div, so a table of div*256 entries covers every sum. With div
        // 5, dv[1275] is 255.
        int divsum = div*256;
        int dv[] = new int[divsum];
        for (i = 0; i < divsum; i++) {
            dv[i]=i/div;
        }

        yw = yi = 0;

        // horizontal pass: running channel sums along each row
        for (y=0; y<h; y++) {
            rsum=gsum=bsum=0;
            for(i=-radius; i<=radius; i++) {
                // Window positions before the row start or past its end repeat the edge pixel.
                p = pix[yi + Math.min(wm, Math.max(i, 0))];
                rsum += (p & 0xff0000) >> 16;
                gsum += (p & 0x00ff00) >> 8;
                bsum += p & 0x0000ff;
            }
            for (x=0; x<w; x++) {

                r[yi] = dv[rsum];
                g[yi] = dv[gsum];
                b[yi] = dv[bsum];

                if(y==0) {
                    // The clamped leading index depends only on x, so it is computed on the first
                    // row and reused for all later rows.
                    vmin[x] = Math.min(x+radius+1, wm);
                }
                p = pix[yw + vmin[x]];
                p2 = pix[yw + Math.max(x-radius,0)];

                // Sliding window: add the pixel entering at x+radius+1 and drop the one leaving at
                // x-radius, so each output costs constant work whatever the radius.
                rsum += ((p & 0xff0000) - (p2 & 0xff0000)) >> 16;
                gsum += ((p & 0x00ff00) - (p2 & 0x00ff00)) >> 8;
                bsum += (p & 0x0000ff) - (p2 & 0x0000ff);
                yi ++;
            }
            yw += w;
        }

        // vertical pass: running sums along each column of the horizontal result
        for (x=0; x<w; x++) {
            rsum=gsum=bsum=0;
            // Starts radius rows above the top; rows above the top or past the bottom repeat the
            // edge row.
            yp = -radius*w;
            for(i=-radius; i<=radius; i++) {
                yi = Math.max(0, Math.min(yp, hm*w)) + x;
                rsum += r[yi];
                gsum += g[yi];
                bsum += b[yi];
                yp += w;
            }
            yi = x;
            for (y=0; y<h; y++) {
                pix[yi] = 0xff000000 | (dv[rsum]<<16) | (dv[gsum]<<8) | dv[bsum];
                if(x==0) {
                    vmin[y] = Math.min(y+radius+1, hm)*w;
                }
                p = x + vmin[y];
                p2 = x + Math.max(y-radius,0)*w;

                rsum += r[p] - r[p2];
                gsum += g[p] - g[p2];
                bsum += b[p] - b[p2];

                yi += w;
            }
        }
        return pix;
    }
}
