/*
 * Reads test results off the screen: drawn renders a laid-out view into a new bitmap and of takes
 * an ImageView's bitmap, then count scans either for pixels near one colour.
 */
package krk.pipclock.pipclocklivewall;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

/** Test helper: what a view or bitmap shows, counted by colour. */
class Pixels {
    static final int DIAL = 0xFFECEFF1, HOURS = 0xFF0D47A1, MINUTES = 0xFF2E7D32, SECONDS = 0xFFC62828, BG = 0xFF37474F;

    /** Pixels within a small distance of the colour. */
    static int count(Bitmap bitmap, int color) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y);
                // A pixel counts when its alpha is over 200 and its red, green and blue
                // differences sum below 24; against 0xFFFFB300, 0xFFF8B505 counts (7+2+5 = 14).
                if (Color.alpha(p) > 200 && Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
                        + Math.abs(Color.blue(p) - Color.blue(color)) < 24) {
                    n++;
                }
            }
        }
        return n;
    }

    static Bitmap of(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
