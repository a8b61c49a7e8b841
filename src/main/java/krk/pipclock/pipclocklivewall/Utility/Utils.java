/*
 * Plain static fields shared between screens, which last only as long as the process, plus a
 * bitmap resize helper.
 */
package krk.pipclock.pipclocklivewall.Utility;

import android.graphics.Bitmap;

public class Utils {
    /** Set once the main screen has stored the default theme. */
    public static boolean first;
    /** The folder name of the theme picked in the offline grid. */
    public static String themename;

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        // Scales to exactly width by height with filtering, without keeping the aspect ratio.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
