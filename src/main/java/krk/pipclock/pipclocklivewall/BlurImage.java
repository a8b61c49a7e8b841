/*
 * Makes a blurred, smaller copy of a bitmap. It scales the bitmap, copies it into a mutable
 * ARGB_8888 bitmap, and runs a one-dimensional box blur along the rows and then along the columns,
 * which together give a two-dimensional box blur. The two passes trade places between two int
 * arrays, so the result ends in the first array before it is written back.
 */
package krk.pipclock.pipclocklivewall;

import android.graphics.Bitmap;

public class BlurImage {

    /**
     * A copy of the bitmap scaled by scale and box-blurred over radius pixels, across then down;
     * the bitmap passed in is left as it was.
     */
    public static Bitmap fastblur(Bitmap sentBitmap, float scale, int radius) {
        // Math.max(1, ...) keeps a very small scale from giving a zero size, which
        // createScaledBitmap rejects; e.g. a width of 200 at 0.5 gives 100, and at 0.001 gives 1.
        int width = Math.max(1, Math.round(sentBitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(sentBitmap.getHeight() * scale));
        // createScaledBitmap can return the source itself when the size is unchanged, so the
        // mutable copy is what leaves sentBitmap untouched and lets setPixels write the result.
        Bitmap bitmap = Bitmap.createScaledBitmap(sentBitmap, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int[] pixels = new int[width * height];
        int[] across = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The first pass walks each row (pixels 1 apart, rows width apart) into across. The second
        // reads across as columns (pixels width apart, columns 1 apart) back into pixels.
        boxBlur(pixels, across, width, height, radius, 1, width);
        boxBlur(across, pixels, height, width, radius, width, 1);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /** Averages each channel over a sliding window of 2 * radius + 1 pixels along every line. */
    private static void boxBlur(int[] src, int[] dst, int length, int lines, int radius, int step, int lineStep) {
        // For example, radius 8 gives a window of 17 pixels.
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            // sum holds the running alpha, red, green and blue totals. It is primed over positions
            // -radius..radius, with clamp repeating the first pixel for the negative ones.
            int[] sum = new int[4];
            for (int i = -radius; i <= radius; i++) {
                add(sum, src[base + clamp(i, length) * step], 1);
            }
            for (int i = 0; i < length; i++) {
                // Each average of byte values stays in 0..255, so the shifted channels never
                // overlap. The window then slides: the pixel at i+radius+1 enters and the one at
                // i-radius leaves, e.g. with radius 1 the window at i=0 covers 0,0,1 and at i=1
                // covers 0,1,2.
                dst[base + i * step] = (sum[0] / window) << 24 | (sum[1] / window) << 16 | (sum[2] / window) << 8 | sum[3] / window;
                add(sum, src[base + clamp(i + radius + 1, length) * step], 1);
                add(sum, src[base + clamp(i - radius, length) * step], -1);
            }
        }
    }

    private static void add(int[] sum, int pixel, int sign) {
        for (int c = 0; c < 4; c++) {
            // c=0 reads bits 24-31 (alpha) and c=3 reads bits 0-7 (blue); the 0xff mask drops
            // whatever the shift brings down from above.
            sum[c] += sign * ((pixel >>> (24 - 8 * c)) & 0xff);
        }
    }

    private static int clamp(int i, int length) {
        // Positions outside the line repeat its edge pixel, e.g. -3 becomes 0 and length+2 becomes
        // length-1.
        return Math.max(0, Math.min(length - 1, i));
    }
}
