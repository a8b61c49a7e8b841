/*
 * Screen size and dp-to-pixel conversion from the display metrics of
 * ApplicationLoader.applicationContext, which ApplicationLoader.onCreate must have set before any
 * call.
 */
package krk.pipclock.pipclocklivewall.Utility;

import android.util.DisplayMetrics;

public class AndroidUtilites {

    private static DisplayMetrics metrics() {
        return ApplicationLoader.applicationContext.getResources().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    public static int dp(float value) {
        // Rounds up, e.g. 10 dp at density 1.5 gives 15, and 1 dp at 2.625 gives 3.
        return (int) Math.ceil(metrics().density * value);
    }
}
