/*
 * Lets the user preview a chosen photo inside a clock theme and then hands the result to the live
 * wallpaper. The photo from the launching intent is blurred for the backdrop, placed in a masked
 * frame under the theme's dial, and overlaid with hands redrawn every second by a
 * self-rescheduling Handler task. Theme images are read from a folder on external storage, scaled
 * to half the screen width and saved with the blurred photo as Base64 strings in Settings, which
 * AnalogClock decodes. The apply button stores a snapshot of the frame as the dial pad and opens
 * the system live-wallpaper picker for ClockWallpaperService.
 */
package krk.pipclock.pipclocklivewall;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import krk.pipclock.pipclocklivewall.Utility.AndroidUtilites;
import krk.pipclock.pipclocklivewall.Utility.Common;
import krk.pipclock.pipclocklivewall.Utility.Utils;

public class ApplyThemeActivity extends AppCompatActivity {
    MaskImageView fImageView;
    /**
     * original is the photo, rescaled again in getBitmap; mask is the theme's mask.png; both are
     * passed to fImageView.
     */
    Bitmap original, mask;
    ImageView hands, bgBlur, btn_apply;
    private Calendar cal;
    FrameLayout frameLayout;
    Settings settings;
    /**
     * Theme images after getResize; drawHands needs them, so getBitmap must run before the ticker
     * starts.
     */
    Bitmap hours, minutes, seconds, dialpad;

    Runnable handsTicker = new HandsTicker();
    /**
     * Created during field initialisation on the main thread, so posted ticks run on the UI thread
     * and may touch views.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_theme);

        if (getIntent() != null) {
            try {
                // The photo comes from the intent's data URI and is scaled to the screen. If
                // reading fails, original stays null and the screen says so and closes.
                original = Utils.resizeBitmap(MediaStore.Images.Media.getBitmap(this.getContentResolver(), getIntent().getData()), AndroidUtilites.getScreenWidth(), AndroidUtilites.getScreenHeight());

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        if (original == null) {
            Toast.makeText(this, "Could not open the photo", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        settings = Settings.getInstance(this);
        cal = Calendar.getInstance();

        hands = findViewById(R.id.hands);
        fImageView = findViewById(R.id.fImageView);
        // One LayoutParams object is shared by both views, so the gravity set after the first call
        // still applies to both; each is a square half the screen width wide.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(AndroidUtilites.getScreenWidth() / 2,
                AndroidUtilites.getScreenWidth() / 2);
        fImageView.setLayoutParams(params);
        params.gravity = Gravity.CENTER;
        hands.setLayoutParams(params);

        bgBlur = findViewById(R.id.bgBlur);
        btn_apply = findViewById(R.id.btn_apply);
        frameLayout = findViewById(R.id.frameLayout);

        setImages();

        btn_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whatever frameLayout shows at the click, scaled to half the screen width,
                // replaces the dial pad saved by getBitmap, so the stored dial becomes this
                // snapshot.
                frameLayout.setDrawingCacheEnabled(true);
                frameLayout.buildDrawingCache();
                settings.setCreatedDialPad(Common.encodeTobase64(getResize(frameLayout.getDrawingCache())));

                // The system picker is asked to preselect ClockWallpaperService; this screen
                // closes right after starting it.
                Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        new ComponentName(ApplyThemeActivity.this, ClockWallpaperService.class));
                startActivity(intent);
                finish();
            }
        });

        // Any failure while loading the banner ad is swallowed so the screen still works without
        // it.
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            AdView adView = findViewById(R.id.adView);
            adView.loadAd(adRequest);
        } catch (Exception ex) {

        }

    }

    protected void drawHands() {

        // Reads the current time afresh on each call, unlike AnalogClock, which draws the time it
        // was given.
        cal.setTime(new Date());
        // A new transparent bitmap the size of the dial pad is built on every tick, and its centre
        // is the pivot for all three hands.
        Bitmap bitcanvas = Bitmap.createBitmap(dialpad.getWidth(), dialpad.getHeight(), Bitmap.Config.ARGB_8888);
        int x = dialpad.getWidth() / 2;
        int y = dialpad.getHeight() / 2;
        Canvas canvas = new Canvas(bitcanvas);
        canvas.save();

        float mSeconds = cal.get(Calendar.SECOND);
        float mMinutes = cal.get(Calendar.MINUTE);
        float mHour = cal.get(Calendar.HOUR_OF_DAY);


        Drawable mHourHand = new BitmapDrawable(getResources(), hours);
        Drawable mMinuteHand = new BitmapDrawable(getResources(), minutes);
        Drawable mSecondHand = new BitmapDrawable(getResources(), seconds);

        /*
         * draw hour
		 */
        float f = (mHour / 12.0f) * 360.0f;
        // Same angle rules as AnalogClock: hour of day over 12, so 9 gives 270 degrees and 21
        // gives 630, the same position.
        canvas.rotate(f, x, y);

        int w = mHourHand.getIntrinsicWidth();
        int h = mHourHand.getIntrinsicHeight();
        mHourHand.setBounds(x - (w / 2), y - (h / 2), x + (w / 2), y + (h / 2));// if you seek to center the image
        mHourHand.draw(canvas);

        canvas.restore();
        canvas.save();
		/*
		 * draw min
		 */
        f = (mMinutes / 60.0f) * 360.0f;
        canvas.rotate(f, x, y);

        w = mMinuteHand.getIntrinsicWidth();
        h = mMinuteHand.getIntrinsicHeight();
        mMinuteHand.setBounds(x - (w / 2), y - (h / 2), x + (w / 2), y + (h / 2));// if you seek to center the image
        mMinuteHand.draw(canvas);
        canvas.restore();
        canvas.save();
		 /*
		 * draw sec
		 */
        f = (mSeconds / 60.0f) * 360.0f;
        canvas.rotate(f, x, y);

        w = mSecondHand.getIntrinsicWidth();
        h = mSecondHand.getIntrinsicHeight();
        mSecondHand.setBounds(x - (w / 2), y - (h / 2), x + (w / 2), y + (h / 2));// if you seek to center the image
        mSecondHand.draw(canvas);
        canvas.restore();
        // The hands view shows this bitmap until the next tick replaces it.
        hands.setImageBitmap(bitcanvas);
    }


    private void setImages() {

        // The photo is scaled to exactly the screen width and height, ignoring its aspect ratio,
        // then passed to BlurImage.fastblur with 1 and 24.
        Bitmap bit_photo_blur= BlurImage.fastblur(Bitmap.createScaledBitmap(original, AndroidUtilites.getScreenWidth(), AndroidUtilites.getScreenHeight(), false),1,24);

        bgBlur.setImageBitmap(bit_photo_blur);
        // Stored for AnalogClock, which draws it as its background.
        settings.setCreatedPIPPhotoBlur(Common.encodeTobase64(bit_photo_blur));
        // Create Maskable Image


        getBitmap();
        // Uses getBitmap's output: the rescaled photo, the mask and the dial pad.
        fImageView.setMaskWithImageAndFrame(original, mask, dialpad);
        fImageView.setTransformation(true);

        // The first hand redraw comes one second later. The runnable then reschedules itself
        // until onDestroy removes it.
        handler.postDelayed(handsTicker, 1000); // Start Handler


    }

    private void getBitmap() {
        // Theme images are expected as mask.png, hours.png, minutes.png, seconds.png and
        // dialpad.png in the folder for Utils.themename under this app's data directory on
        // external storage.
        String unzipLocation = Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/" + getString(R.string.app_name_folder) + File.separator + Utils.themename + "/";

        BitmapFactory.Options options = new BitmapFactory.Options();
        // ARGB_8888 keeps an alpha channel, so transparent parts of the hands and mask survive
        // decoding.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        mask = BitmapFactory.decodeFile(unzipLocation + "mask.png", options);
        hours = BitmapFactory.decodeFile(unzipLocation + "hours.png", options);
        minutes = BitmapFactory.decodeFile(unzipLocation + "minutes.png", options);
        seconds = BitmapFactory.decodeFile(unzipLocation + "seconds.png", options);
        dialpad = BitmapFactory.decodeFile(unzipLocation + "dialpad.png", options);

        // All five images are brought to half the screen width; each keeps its own aspect ratio,
        // so heights may differ.
        dialpad = getResize(dialpad);
        hours = getResize(hours);
        minutes = getResize(minutes);
        seconds = getResize(seconds);
        mask = getResize(mask);

        // Both factors divide the mask width, one by photo width and one by photo height, and the
        // larger wins: a 540-wide mask with a 1080x1920 photo gives 0.5 and 0.28125, so the photo
        // becomes 540x960.
        float xScale = (float) mask.getWidth() / original.getWidth();
        float yScale = (float) mask.getWidth() / original.getHeight();
        float newScale;

        if (xScale <= yScale) {
            newScale = yScale;
        } else {
            newScale = xScale;
        }

        Matrix matrix = new Matrix();
        matrix.postScale(newScale, newScale);
        // Filtering is on here, so the scaled photo is smoothed, unlike the unfiltered scaling in
        // getResize.
        original = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);

        // Saved for AnalogClock; the dial pad entry is overwritten later if the apply button is
        // pressed.
        settings.setHours(Common.encodeTobase64(hours));
        settings.setMinutes(Common.encodeTobase64(minutes));
        settings.setSecond(Common.encodeTobase64(seconds));
        settings.setCreatedDialPad(Common.encodeTobase64(dialpad));


    }

    public Bitmap getResize(Bitmap bitmap) {
        BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);

        // Width is fixed at half the screen and height keeps the drawable's ratio in integer
        // maths: on a 1080-wide screen an 800x600 image becomes 540x405.
        int finalWidth = AndroidUtilites.getScreenWidth() / 2;
        int finalHeight = (d.getIntrinsicHeight() * finalWidth) / d.getIntrinsicWidth();
        return Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Without this the ticker would keep reposting itself after the screen closes.
        handler.removeCallbacks(handsTicker);
        super.onDestroy();
    }

    class HandsTicker implements Runnable {
        @Override
        public void run() {
            drawHands();
            handler.postDelayed(this, 1000);
        }
    }


}
