/*
 * Robolectric tests for the theme-compose screen, fed a photo that is green on the left and blue
 * on the right through a content URI. They check the blurred background, the masked face in
 * MaskImageView, the ticking hands, dragging, applying as live wallpaper, an unreadable photo and
 * BlurImage itself. compose prepares the shared state first (an installed theme folder and
 * Utils.themename) and then builds the activity.
 */
package krk.pipclock.pipclocklivewall;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import krk.pipclock.pipclocklivewall.Utility.Common;
import krk.pipclock.pipclocklivewall.Utility.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ApplyThemeActivityTest.GalleryMedia.class)
public class ApplyThemeActivityTest {
    /** Robolectric's own shadow answers getBitmap with a blank bitmap: run Android's code instead. */
    @Implements(MediaStore.Images.Media.class)
    public static class GalleryMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) {
            // The reflector with @Direct calls the real framework method, which opens the URI
            // through the content resolver and decodes the bytes registered for it.
            return reflector(Media.class).getBitmap(resolver, uri);
        }

        @ForType(MediaStore.Images.Media.class)
        interface Media {
            @Static
            @Direct
            Bitmap getBitmap(ContentResolver resolver, Uri uri);
        }
    }

    /**
     * GREEN and BLUE fill the photo's halves; RING is a colour counted in the composed face and on
     * the wallpaper.
     */
    static final int GREEN = 0xFF43A047, BLUE = 0xFF1E88E5, RING = 0xFFFFB300;

    /** A photo green on its left half, blue on its right. */
    static Bitmap photo(int width, int height) {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(GREEN);
        // The clip limits the second fill to the right half, e.g. for width 640, x from 320 to 639
        // turns blue.
        canvas.clipRect(width / 2, 0, width, height);
        canvas.drawColor(BLUE);
        return photo;
    }

    /** The offline grid's "Round" picked, and a photo from the gallery. */
    static ActivityController<ApplyThemeActivity> compose() throws Exception {
        // Both are set before setup() so they are in place while the activity is created and
        // started.
        ThemeActivityTest.install("Round");
        Utils.themename = "Round";
        // The URI only has to match the one registered below.
        Uri uri = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo(640, 940).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The content resolver now returns these PNG bytes for the URI, and the real getBitmap
        // decodes them.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        return Robolectric.buildActivity(ApplyThemeActivity.class, new Intent().setData(uri)).setup();
    }

    private static void drag(MaskImageView view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // All three events share one time. DOWN is at fromX and the rest at toX, with y fixed
            // at 80, so the view sees a drag of toX - fromX.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, action == MotionEvent.ACTION_DOWN ? fromX : toX, 80, 0));
        }
    }

    @Test
    public void composeShowsBlurredPhotoMaskedPhotoUnderDialPadAndLiveHands() throws Exception {
        ApplyThemeActivity activity = compose().get();
        // The background shown must match what Settings stored, compared as Base64 PNG.
        Bitmap background = Pixels.of((ImageView) activity.findViewById(R.id.bgBlur));
        assertEquals(Common.encodeTobase64(background), Settings.getInstance(activity).getCreatedPIPPhotoBlur());
        // This point must mix both halves, so the green and blue channels each fall strictly
        // between the pure values.
        int seam = background.getPixel(160, 235);
        assertTrue(Color.green(seam) > 0x88 && Color.green(seam) < 0xA0 && Color.blue(seam) > 0x47 && Color.blue(seam) < 0xE5);

        // The face is drawn through its own onDraw, so masking and frame are included.
        Bitmap face = Pixels.drawn(activity.findViewById(R.id.fImageView));
        assertEquals(160, face.getWidth());
        // The mask clears the corner. (40,80) and (120,80) lie on either side of the face's
        // middle, so with no drag the photo's halves show exactly.
        assertEquals(0, Color.alpha(face.getPixel(3, 3)));
        assertEquals(GREEN, face.getPixel(40, 80));
        assertEquals(BLUE, face.getPixel(120, 80));
        // More than 300 RING pixels show the theme's artwork drawn over the photo.
        assertTrue(Pixels.count(face, RING) > 300);

        // Advancing the main looper a second lets the activity's ticker draw the hands.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Bitmap hands = Pixels.of((ImageView) activity.findViewById(R.id.hands));
        for (int color : new int[]{0xFF212121, 0xFFFFFFFF, 0xFFFF1744}) {
            // Each of the three hand colours must cover more than 20 pixels.
            assertTrue(Pixels.count(hands, color) > 20);
        }
    }

    @Test
    public void dragMovesPhotoInsideMaskOnlyWhenTransformable() throws Exception {
        MaskImageView face = (MaskImageView) compose().get().findViewById(R.id.fImageView);
        // compose leaves transformation on, so dragging 40 px left shifts the image and blue now
        // covers x=70. With transformation off, the second drag is refused and the pixel stays
        // blue.
        drag(face, 80, 40);
        assertEquals(BLUE, Pixels.drawn(face).getPixel(70, 80));
        face.setTransformation(false);
        drag(face, 40, 120);
        assertEquals(BLUE, Pixels.drawn(face).getPixel(70, 80));
    }

    @Test
    public void applyStoresComposedDialPadOpensChooserAndWallpaperShowsIt() throws Exception {
        ActivityController<ApplyThemeActivity> controller = compose();
        ApplyThemeActivity activity = controller.get();
        String themeDialPad = Settings.getInstance(activity).getCreatedDialPad();
        activity.findViewById(R.id.btn_apply).performClick();
        // Apply replaces the stored dial with the composed one, then asks for the live wallpaper
        // chooser naming ClockWallpaperService and finishes the screen.
        assertNotEquals(themeDialPad, Settings.getInstance(activity).getCreatedDialPad());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        assertEquals(new ComponentName(activity, ClockWallpaperService.class), chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Destroying the screen must remove its pending hands tick.
        assertFalse(activity.handler.hasCallbacks(activity.handsTicker));

        // The wallpaper: blurred photo behind, the sharp photo with the ring in the dial at the centre.
        Bitmap screen = ClockWallpaperServiceTest.frame(ClockWallpaperServiceTest.engine());
        // The wallpaper frame is 320×470. Its top corners show the two halves. The 10-wide strips
        // on each side of x=160, over y from 160 to 309, must each be mostly one sharp half: more
        // than 800 of 1500 pixels.
        assertEquals(GREEN, screen.getPixel(5, 5));
        assertEquals(BLUE, screen.getPixel(315, 5));
        assertTrue(Pixels.count(Bitmap.createBitmap(screen, 150, 160, 10, 150), GREEN) > 800);
        assertTrue(Pixels.count(Bitmap.createBitmap(screen, 161, 160, 10, 150), BLUE) > 800);
        assertTrue(Pixels.count(screen, RING) > 300);
    }

    @Test
    public void unreadablePhotoIsReportedAndScreenCloses() {
        // Points at a file that was never written, so opening it fails.
        Uri deleted = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "deleted.png"));
        ApplyThemeActivity activity = Robolectric.buildActivity(ApplyThemeActivity.class, new Intent().setData(deleted)).setup().get();
        // The screen reports the failure in a toast and closes rather than showing an empty
        // compose.
        assertEquals("Could not open the photo", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blurSmoothsAScaledCopyAndLeavesThePhoto() {
        // A 200×100 photo at scale 0.5 gives 100×50 with the seam near x=50. Radius 8 spreads over
        // 17 pixels, so points far from the seam, such as x=10 and x=90, stay pure.
        Bitmap sharp = photo(200, 100);
        Bitmap blurred = BlurImage.fastblur(sharp, 0.5f, 8);
        // Comparing with a freshly made photo proves the source was not changed.
        assertTrue(sharp.sameAs(photo(200, 100)));
        assertEquals(100, blurred.getWidth());
        assertEquals(GREEN, blurred.getPixel(10, 25));
        assertEquals(BLUE, blurred.getPixel(90, 25));
        for (int x = 44; x < 56; x++) {
            int p = blurred.getPixel(x, 25);
            // Each pixel from 44 to 55 lies within reach of both halves, so it is a mix, and its
            // blue channel never falls moving right.
            assertTrue(p != GREEN && p != BLUE && (x == 44 || Color.blue(p) >= Color.blue(blurred.getPixel(x - 1, 25))));
        }
    }
}
