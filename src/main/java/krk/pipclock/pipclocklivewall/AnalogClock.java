/*
 * Draws a clock face for a given moment from images kept in Settings: a blurred background photo,
 * a dial pad and three hand images, decoded from Base64 strings once in the constructor. A caller
 * passes the centre point, paint and time through config, and onDraw then paints the background,
 * the dial and the hands around that centre. Nothing is drawn until config has supplied a non-null
 * paint, so config must come before any draw that is expected to show the clock.
 */
package krk.pipclock.pipclocklivewall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.Calendar;
import java.util.Date;

import krk.pipclock.pipclocklivewall.Utility.Common;
import krk.pipclock.pipclocklivewall.Utility.Utils;

public class AnalogClock extends View {
    Context context;
    private int sizeScaled = -1;
    /**
     * Decoded once by getAllBitmap; later changes to the stored strings reach this view only when
     * a new one is built.
     */
    private Bitmap clockDial,handHour, handMinute, handSec,background;
    /**
     * Centre of the dial and pivot of every hand rotation, in canvas pixels, as set by config.
     */
    private float x, y;
    private Paint paint;
    /**
     * Holds the moment last passed to config; onDraw reads second, minute and hour-of-day from it,
     * so the drawn time changes only when config is called again.
     */
    private Calendar cal = Calendar.getInstance();
    Settings settings;

    public AnalogClock(Context context) {
        super(context);
        settings=Settings.getInstance(context);
        this.context=context;
        // Needs settings already assigned, since each bitmap is read from it.
        getAllBitmap();
    }
    /**
     * Stores the centre, paint and time that onDraw uses; it does not draw or request a redraw by
     * itself.
     */
    public void config(float x, float y, int size, Date date, Paint paint,
            int[] colors, boolean displayHandSec) {
        this.x = x;
        this.y = y;
        this.paint = paint;
        cal.setTime(date);


    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A null paint means config has not run yet, and then not even the background is drawn.
        if (paint != null) {
            // Both branches give the same picture; they differ only in whether the canvas state is
            // saved before or after the dial is drawn, and the dial is never rotated in either.
            if (Utils.first)
            {
                int w;
                int h;
                // The background is drawn unscaled from the canvas's top-left corner, beneath
                // everything else.
                canvas.drawBitmap(background, new Matrix(), null);
                canvas.save();

                float sec = cal.get(Calendar.SECOND);
                float min = cal.get(Calendar.MINUTE);
                float hour = cal.get(Calendar.HOUR_OF_DAY);


                Drawable mDialPad = new BitmapDrawable(getResources(), clockDial);


                w = mDialPad.getIntrinsicWidth();
                h = mDialPad.getIntrinsicHeight();
                // Bounds reach w/2 either side of x and h/2 either side of y with integer halves,
                // so a 101-pixel-wide image gets bounds 100 wide.
                mDialPad.setBounds((int) x - w / 2, (int) y - h / 2, (int) x + w / 2, (int) y + h / 2);// if you seek to center the image
                mDialPad.draw(canvas);


                Drawable mHourHand = new BitmapDrawable(getResources(), handHour);
                Drawable mMinuteHand = new BitmapDrawable(getResources(), handMinute);
                Drawable mSecondHand = new BitmapDrawable(getResources(), handSec);

                /*
                 * draw hour
                 */
                canvas.rotate((hour / 12.0f) * 360.0f, x, y);
                // Hour of day is divided by 12, so 15:00 rotates by 450 degrees, which lands where
                // 90 does; the angle uses whole hours only, so 15:59 also gives 450.
                w = mHourHand.getIntrinsicWidth();
                h = mHourHand.getIntrinsicHeight();
                mHourHand.setBounds((int) x - w / 2, (int) y - h / 2, (int) x + w / 2, (int) y + h / 2);// if you seek to center the image
                mHourHand.draw(canvas);
                // Restoring drops the hour rotation so the minute hand turns from upright, and the
                // fresh save gives the next hand its own state to undo.
                canvas.restore();
                canvas.save();
                /*
                 * draw min
                 */
                canvas.rotate((min / 60.0f) * 360.0f, x, y);
                // Minute 15 gives 15/60*360 = 90 degrees, again about (x, y).
                w = mMinuteHand.getIntrinsicWidth();
                h = mMinuteHand.getIntrinsicHeight();
                mMinuteHand.setBounds((int) x - w / 2, (int) y - h / 2, (int) x + w / 2, (int) y + h / 2);// if you seek to center the image
                mMinuteHand.draw(canvas);
                canvas.restore();
                canvas.save();
                    /*
                 * draw sec
                     */
                canvas.rotate((sec / 60.0f) * 360.0f, x, y);
                // Seconds use the same 60-step scale, so 30 seconds gives 180 degrees; this hand
                // is drawn last and sits on top.
                w = mSecondHand.getIntrinsicWidth();
                h = mSecondHand.getIntrinsicHeight();
                mSecondHand.setBounds((int) x - w / 2, (int) y - h / 2, (int) x + w / 2, (int) y + h / 2);// if you seek to center the image
                mSecondHand.draw(canvas);
                // This restore pairs with the last save, leaving the canvas as onDraw received it.
                canvas.restore();
            }else
            {
                int w;
                int h;

                canvas.drawBitmap(background, new Matrix(), null);

                Drawable mDialPad = new BitmapDrawable(getResources(), clockDial);

                w = mDialPad.getIntrinsicWidth();
                h = mDialPad.getIntrinsicHeight();
                mDialPad.setBounds((int) x - w / 2, (int) y - h / 2, (int) x + w / 2, (int) y + h / 2);// if you seek to center the image
                mDialPad.draw(canvas);

                // Saving after the dial means the saved state begins there; the hand sequence
                // below matches the branch above.
                canvas.save();

                float sec = cal.get(Calendar.SECOND);
                float min = cal.get(Calendar.MINUTE);
                float hour = cal.get(Calendar.HOUR_OF_DAY);


                Drawable mHourHand = new BitmapDrawable(getResources(), handHour);
                Drawable mMinuteHand = new BitmapDrawable(getResources(), handMinute);
                Drawable mSecondHand = new BitmapDrawable(getResources(), handSec);

                /*
                 * draw hour
                 */
                canvas.rotate((hour / 12.0f) * 360.0f, x, y);
                w = mHourHand.getIntrinsicWidth();
                h = mHourHand.getIntrinsicHeight();
                mHourHand.setBounds((int) x - w / 2, (int) y - h / 2, (int) x + w / 2, (int) y + h / 2);// if you seek to center the image
                mHourHand.draw(canvas);
                canvas.restore();
                canvas.save();
                /*
                 * draw min
                 */
                canvas.rotate((min / 60.0f) * 360.0f, x, y);
                w = mMinuteHand.getIntrinsicWidth();
                h = mMinuteHand.getIntrinsicHeight();
                mMinuteHand.setBounds((int) x - w / 2, (int) y - h / 2, (int) x + w / 2, (int) y + h / 2);// if you seek to center the image
                mMinuteHand.draw(canvas);
                canvas.restore();
                canvas.save();
                    /*
                 * draw sec
                     */
                canvas.rotate((sec / 60.0f) * 360.0f, x, y);
                w = mSecondHand.getIntrinsicWidth();
                h = mSecondHand.getIntrinsicHeight();
                mSecondHand.setBounds((int) x - w / 2, (int) y - h / 2, (int) x + w / 2, (int) y + h / 2);// if you seek to center the image
                mSecondHand.draw(canvas);
                canvas.restore();
            }
        }
    }

    /**
     * These are the strings ApplyThemeActivity writes through the matching Settings setters: dial
     * pad, three hands and the blurred photo.
     */
    private void getAllBitmap() {
        clockDial= Common.decodeBase64(settings.getCreatedDialPad());
        handHour = Common.decodeBase64(settings.getHours());
        handMinute = Common.decodeBase64(settings.getMinutes());
        handSec = Common.decodeBase64(settings.getSecond());
        background = Common.decodeBase64(settings.getCreatedPIPPhotoBlur());
    }

}
