/*
 * Bitmap helpers: loading one from the app's assets, and turning one into and back from a Base64
 * string of PNG bytes, which lets bitmaps be stored as text.
 */
package krk.pipclock.pipclocklivewall.Utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Common {

    public static Bitmap getBitmapFromAsset(Context context, String filePath) {
        try {
            // The stream is closed in finally even if decoding throws. A missing asset is printed
            // and gives null, and so do bytes BitmapFactory cannot decode.
            InputStream in = context.getAssets().open(filePath);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** A bitmap as Base64 of its lossless PNG: the form in which Settings holds the theme. */
    public static String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The quality argument has no effect for PNG.
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    public static Bitmap decodeBase64(String input) {
        byte[] bytes = Base64.decode(input, Base64.DEFAULT);
        // decodeByteArray returns null for bytes that are not an image, and malformed Base64 makes
        // Base64.decode throw IllegalArgumentException.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
