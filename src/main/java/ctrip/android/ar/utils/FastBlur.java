/*
 * Blurs a bitmap with a stack blur, in two passes. A horizontal pass reads the packed pixels and
 * writes per-channel results into r2, g2 and b2. A vertical pass reads those arrays and writes
 * back into pix, keeping each pixel's original alpha. Each pass slides a triangular window along a
 * row or column and updates the running sums in constant time per pixel. The circular stack array
 * holds the window's samples, and the vmin cache holds edge-clamped neighbour indices.
 */
package ctrip.android.ar.utils;

import android.graphics.Bitmap;

public class FastBlur {

    public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {

        int width, height, x, y;




        Bitmap   bitmap;
        // When reuse is allowed, the caller's bitmap is overwritten in place by setPixels, so it
        // must be mutable. Otherwise a mutable copy is blurred.
        if (canReuseInBitmap) {
            bitmap = sentBitmap;
        }
        else
        {
            bitmap = sentBitmap.copy(sentBitmap.getConfig(), true);
        }

        // A radius below 1 returns null rather than a bitmap.
        if (radius < 1) {
            return (null);
        }

        width = bitmap.getWidth();
        height = bitmap.getHeight();

        int[] pix = new int[width * height];
        bitmap.getPixels(pix, 0, width, 0, 0, width, height);
        int localWidth,  widthMinus1, heightMinus1, size, r, g, b, divsum;
        int p, yp, yi, yw;
        int rsum, gsum, bsum;
       widthMinus1 = width - 1;
        heightMinus1 = height - 1;
        size = width * height;
        // div is the window width. Sample weights are radius+1-|offset|, so for radius 2 they are
        // 1,2,3,2,1. Their total is (radius+1)^2, which is what divsum computes: 9 in that
        // example.
        int div = radius + radius + 1;

        int r2[] = new int[size];
        int g2[] = new int[size];
        int b2[] = new int[size];
        int threadSize = Math.max(width, height);
        int stackStart;
        int[] vmin = new int[threadSize];
        divsum = (div + 1) >> 1;
        divsum *= divsum;
        // Lookup table that turns a weighted sum into an average. The largest possible sum is
        // 255*divsum, so 256*divsum entries cover every index.
        int dv[] = new int[256 * divsum];
        for (y = 0; y < 256 * divsum; y++) {
            dv[y] = (y / divsum);
        }
        // Circular buffer holding the RGB of the div samples currently in the window. The entry
        // after the centre wraps around to the oldest sample.
        int[][] stack = new int[div][3];
        int stackPointer;
        int stackInR,stackInG,stackInB, stackOutR, stackOutG,stackOutB;
        int rbs;
        int r1 = radius + 1;
        /*
        水平模糊
         */
        yw = yi = 0;
        // Initialises the window for the row's first pixel. Offsets left of 0 repeat pixel 0, and
        // offsets past the right edge repeat the last pixel.
        for (y = 0; y < height; y++) {
             rsum = gsum = bsum = 0;
            stackInR = stackInG = stackInB = stackOutB = stackOutG = stackOutR = 0;
            for (x = -radius; x <= radius; x++) {
                 localWidth = pix[yi + Math.min(widthMinus1, Math.max(x, 0))];
                int[] sir = stack[x + radius];
                r = (localWidth & 0xff0000) >> 16;
                g = (localWidth & 0x00ff00) >> 8;
                b = localWidth & 0x0000ff;
                sir[0] = r;
                sir[1] = g;
                sir[2] = b;
                rbs = r1 - Math.abs(x);
                rsum += sir[0] * rbs;
                gsum += sir[1] * rbs;
                bsum += sir[2] * rbs;
                // stackOut sums the left half including the centre, and stackIn sums the right
                // half. Subtracting stackOut lowers the left weights by one, and adding stackIn
                // raises the right weights by one, which shifts the triangle one pixel.
                if (x > 0) {
                    stackInR += sir[0];
                    stackInG += sir[1];
                    stackInB += sir[2];
                } else {
                    stackOutR += sir[0];
                    stackOutG += sir[1];
                    stackOutB += sir[2];
                }
            }
             stackPointer = radius;
            for (x = 0; x < width; x++) {

                /*
                r2,g2,b2保存水平模糊的结果
                 */
                r2[yi] = dv[rsum];
                g2[yi] = dv[gsum];
                b2[yi] = dv[bsum];

                rsum -= stackOutR;
                gsum -= stackOutG;
                bsum -= stackOutB;

                // Index of the oldest sample. For radius 2 with stackPointer 2 this is (2-2+5)%5 =
                // 0, the slot filled at offset -2. That slot is reused for the incoming pixel.
                stackStart = stackPointer - radius + div;
                 int[] sir2 = stack[stackStart % div];

                stackOutR -= sir2[0];
                stackOutG -= sir2[1];
                stackOutB -= sir2[2];

                // The clamped index of the pixel entering the window depends only on x, so it is
                // computed on the first row and reused for the rest. vmin is sized to max(width,
                // height) so that both passes fit.
                if (y == 0) {
                    vmin[x] = Math.min(x + radius + 1, widthMinus1);
                }
                localWidth = pix[yw + vmin[x]];
                r = (localWidth & 0xff0000) >> 16;
                g = (localWidth & 0x00ff00) >> 8;
                b = localWidth & 0x0000ff;
                sir2[0] = r;
                sir2[1] = g;
                sir2[2] = b;

                stackInR += r;
                stackInG += g;
                stackInB += b;

                rsum += stackInR;
                gsum += stackInG;
                bsum += stackInB;

                // The new centre moves from the right half into the left half, keeping the split
                // described above.
                stackPointer = (stackPointer + 1) % div;
                sir2 = stack[(stackPointer) % div];

                stackOutR += sir2[0];
                stackOutG += sir2[1];
                stackOutB += sir2[2];

                stackInR -= sir2[0];
                stackInG -= sir2[1];
                stackInB -= sir2[2];

                yi++;
            }
            yw += width;
        }

        /*
        垂直模糊
         */
        for (x = 0; x < width; x++) {
             rsum = gsum = bsum = 0;
             // yp starts radius rows above the top. Math.max(0, yp) clamps those rows to row 0,
             // and yp stops advancing at the last row, so the bottom edge repeats as well.
             yp = -radius * width;
            stackInR = stackInG = stackInB = stackOutB = stackOutG = stackOutR = 0;

            for (y = -radius; y <= radius; y++) {
                yi = Math.max(0, yp) + x;
                int[] sir = stack[y + radius];

                sir[0] = r2[yi];
                sir[1] = g2[yi];
                sir[2] = b2[yi];
                rbs = r1 - Math.abs(y);
                rsum += r2[yi] * rbs;
                gsum += g2[yi] * rbs;
                bsum += b2[yi] * rbs;

                if (y > 0) {
                    stackInR += sir[0];
                    stackInG += sir[1];
                    stackInB += sir[2];
                } else {
                    stackOutR += sir[0];
                    stackOutG += sir[1];
                    stackOutB += sir[2];
                }

                if (y < heightMinus1) {
                    yp += width;
                }
            }
            yi = x;
            stackPointer = radius;
            for (y = 0; y < height; y++) {
                // Alpha comes from the original pixel, which is still unchanged in pix because the
                // horizontal pass wrote only to r2, g2 and b2.
                pix[yi] = (0xff000000 & pix[yi]) | (dv[rsum]  << 16) | (dv[gsum]  << 8) | dv[bsum];

                rsum -= stackOutR;
                gsum -= stackOutG;
                bsum -= stackOutB;

                stackStart = stackPointer - radius + div;
                int[] sir = stack[stackStart % div];

                stackOutR -= sir[0];
                stackOutG -= sir[1];
                stackOutB -= sir[2];

                if (x == 0) {
                    // Stores a row offset already multiplied by width, so x plus this value
                    // indexes r2, g2 and b2 directly.
                    vmin[y] = Math.min(y + r1, heightMinus1) * width;
                }
                p = x + vmin[y];

                sir[0] = r2[p];
                sir[1] = g2[p];
                sir[2] = b2[p];

                stackInR += sir[0];
                stackInG += sir[1];
                stackInB += sir[2];

                rsum += stackInR;
                gsum += stackInG;
                bsum += stackInB;

                stackPointer = (stackPointer + 1) % div;
                sir = stack[stackPointer];

                stackOutR += sir[0];
                stackOutG += sir[1];
                stackOutB += sir[2];

                stackInR -= sir[0];
                stackInG -= sir[1];
                stackInB -= sir[2];

                 yi += width;
            }
        }
        bitmap.setPixels(pix, 0, width, 0, 0, width, height);
        return (bitmap);
    }
}
