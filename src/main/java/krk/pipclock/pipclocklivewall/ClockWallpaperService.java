/*
 * Live wallpaper service whose engine redraws an analog clock about once a second while it is
 * visible. Visibility drives a Handler loop: draw paints a frame and reposts itself after 1000 ms
 * only while visible. Hiding, surface loss or destroy all clear the pending post, so no frame is
 * drawn after the engine stops.
 */
package krk.pipclock.pipclocklivewall;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.util.Date;

/** The live wallpaper: its engine draws AnalogClock with the stored theme, each second while visible. */
public class ClockWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new ClockEngine();
    }

    class ClockEngine extends Engine {
        /**
         * Made with no Looper argument, so it posts to the thread that creates the engine; the
         * tests check whether drawRunner is queued on it.
         */
        final Handler handler = new Handler();
        final Runnable drawRunner = new Runnable() {
            @Override
            public void run() {
                draw();
            }
        };
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The same array goes to clock.config on every frame.
         */
        private final int[] colors = {Color.WHITE, Color.BLACK, Color.RED};
        final AnalogClock clock = new AnalogClock(ClockWallpaperService.this);
        private boolean visible;

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (visible) {
                draw();
            } else {
                handler.removeCallbacks(drawRunner);
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Going through onVisibilityChanged(false) both clears visible and drops the queued
            // tick, so a draw already running won't repost.
            onVisibilityChanged(false);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            onVisibilityChanged(false);
        }

        void draw() {
            SurfaceHolder holder = getSurfaceHolder();
            // lockCanvas can return null while the surface isn't ready; that frame is skipped but
            // the next tick is still scheduled.
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                try {
                    drawClock(canvas);
                } finally {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
            // Removing before posting keeps a single pending tick when draw is reached both from
            // onVisibilityChanged and from the runner.
            handler.removeCallbacks(drawRunner);
            if (visible) {
                handler.postDelayed(drawRunner, 1000);
            }
        }

        void drawClock(Canvas canvas) {
            // Centre of the canvas with a radius of half the shorter side; on a 320×470 frame that
            // is centre (160, 235) and radius 160.
            clock.config(canvas.getWidth() / 2f, canvas.getHeight() / 2f, Math.min(canvas.getWidth(), canvas.getHeight()) / 2,
                    new Date(), paint, colors, true);
            clock.draw(canvas);
        }
    }
}
