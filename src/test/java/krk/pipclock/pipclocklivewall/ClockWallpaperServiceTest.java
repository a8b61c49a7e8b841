/*
 * Tests the wallpaper engine without a real surface. engine() builds it from a Robolectric
 * service, and frame() calls drawClock on a 320×470 bitmap canvas, so pixels can be checked
 * without lockCanvas. The test covers the one-second redraw loop, the drawn theme colours, and
 * that another time draws a different picture.
 */
package krk.pipclock.pipclocklivewall;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClockWallpaperServiceTest {

    static ClockWallpaperService.ClockEngine engine() {
        return (ClockWallpaperService.ClockEngine) Robolectric.setupService(ClockWallpaperService.class).onCreateEngine();
    }

    static Bitmap frame(ClockWallpaperService.ClockEngine engine) {
        Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        engine.drawClock(new Canvas(screen));
        return screen;
    }

    @Test
    public void wallpaperDrawsStoredThemeEachSecondWhileVisible() {
        // The main screen is started first so the default theme is stored for the engine to draw.
        Robolectric.setupActivity(MainActivity.class);
        ClockWallpaperService.ClockEngine engine = engine();

        // Becoming visible queues the next tick; a second later it has run and queued again;
        // hiding removes it.
        engine.onVisibilityChanged(true);
        assertTrue(engine.handler.hasCallbacks(engine.drawRunner));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(engine.handler.hasCallbacks(engine.drawRunner));
        engine.onVisibilityChanged(false);
        assertFalse(engine.handler.hasCallbacks(engine.drawRunner));

        Bitmap screen = frame(engine);
        // The corner shows the stored background, and the point 73 px left of centre on the middle
        // row shows the dial.
        assertEquals(Pixels.BG, screen.getPixel(5, 5));
        assertEquals(Pixels.DIAL, screen.getPixel(160 - 73, 235));
        // The hands pivot on the screen's centre.
        assertTrue(Pixels.count(Bitmap.createBitmap(screen, 159, 234, 3, 3), Pixels.SECONDS) > 0);
        for (int color : new int[]{Pixels.HOURS, Pixels.MINUTES, Pixels.SECONDS}) {
            assertTrue(Pixels.count(screen, color) > 20);
        }

        Bitmap later = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        // The clock is set 3 h 7 min 20 s ahead with a plain Paint and no colour array; that
        // picture must differ from a frame drawn now.
        engine.clock.config(160, 235, 160, new Date(System.currentTimeMillis() + 3 * 3600_000 + 7 * 60_000 + 20_000), new Paint(), null, true);
        engine.clock.draw(new Canvas(later));
        assertFalse(later.sameAs(frame(engine)));
    }
}
