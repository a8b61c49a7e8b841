/*
 * Shows a live preview of an analog clock and links to the theme picker, the live wallpaper
 * chooser, store rating, sharing and the privacy page. onCreate loads the hand and dial images
 * from assets and scales them to half the screen width. It saves them, plus a full-screen
 * background, as base64 strings in Settings for other screens to read. A Handler ticker then
 * redraws the dial with rotated hands into frontClock once a second until onDestroy removes it.
 */
package krk.pipclock.pipclocklivewall;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.Date;

import krk.pipclock.pipclocklivewall.Utility.AndroidUtilites;
import krk.pipclock.pipclocklivewall.Utility.Common;
import krk.pipclock.pipclocklivewall.Utility.Utils;

public class MainActivity extends AppCompatActivity {
    /**
     * Reused for every redraw; drawHands resets it to the current time before reading any fields.
     */
    private Calendar cal;
    ImageView btn_rate, btn_share, btn_wallpaper;
    TextView btn_theme;
    ImageView image_Theme;
    ImageView frontClock;
    Bitmap dialpad;
    Bitmap hours, minutes, seconds;
    Runnable handsTicker = new HandsTicker();
    /**
     * Created on the main thread when the activity is constructed, so every tick runs on the UI
     * thread and may touch views.
     */
    Handler handler = new Handler();
    SharedPreferences prefs = null;
    Settings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        // Must be assigned before getBitmap runs, because getBitmap stores the scaled images
        // through it.
        settings = Settings.getInstance(this);
        cal = Calendar.getInstance();

        // This also schedules the first tick one second ahead. The post waits on the main looper
        // until onCreate returns, so frontClock is already assigned when drawHands first runs.
        getBitmap();

        btn_rate = findViewById(R.id.btn_rate);
        btn_share = findViewById(R.id.btn_share);
        btn_wallpaper = findViewById(R.id.btn_wallpaper);
        btn_theme = findViewById(R.id.btn_theme);
        frontClock = findViewById(R.id.frontClock);
        image_Theme = findViewById(R.id.image_Theme);

        // The background is stretched to the exact screen size without keeping its aspect ratio,
        // then stored under the blur key.
        Bitmap background = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bg), AndroidUtilites.getScreenWidth(), AndroidUtilites.getScreenHeight(), false);
        settings.setCreatedPIPPhotoBlur(Common.encodeTobase64(background));

        findViewById(R.id.image_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the overflow menu anchored to the tapped icon.
                popupMenuMore(v);
            }
        });

        image_Theme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ThemeActivity.class);
                startActivity(intent);
            }
        });

        btn_theme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ThemeActivity.class);
                startActivity(intent);
            }
        });

        btn_wallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system chooser directly on the preview of ClockWallpaperService rather
                // than on the full list of live wallpapers.
                Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        new ComponentName(MainActivity.this, ClockWallpaperService.class));
                startActivity(intent);
            }
        });

        btn_rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=" + getPackageName()));
                // The market scheme opens the store app; if no app handles it,
                // ActivityNotFoundException falls back to the web page for the same package.
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });

        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_SUBJECT, "Take a look at:");
                i.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + getPackageName());
                i.setType("text/plain");
                startActivity(Intent.createChooser(i, "Share using"));
            }
        });

        // Any failure finding the ad view or loading the ad is swallowed, so the rest of the
        // screen still works.
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            AdView adView = findViewById(R.id.adView);
            adView.loadAd(adRequest);
        } catch (Exception e) {

        }
    }

    /**
     * Composes one frame: it copies the dial into a new bitmap of the same size, draws each hand
     * rotated about the dial centre, and shows the result. It needs getBitmap to have run first,
     * since dialpad and the three hands must be non-null.
     */
    protected void drawHands() {
        cal.setTime(new Date());

        int x, y;
        float mSeconds, mMinutes, mHour, f;

        Bitmap bitcanvas = Bitmap.createBitmap(dialpad.getWidth(), dialpad.getHeight(), Bitmap.Config.ARGB_8888);
        x = dialpad.getWidth() / 2;
        y = dialpad.getHeight() / 2;

        Canvas canvas = new Canvas(bitcanvas);
        canvas.drawBitmap(dialpad, 0, 0, null);

        // Each hand is drawn between save and restore, so its rotation is undone before the next
        // hand and the angles stay absolute rather than adding up.
        canvas.save();

        mSeconds = cal.get(Calendar.SECOND);
        mMinutes = cal.get(Calendar.MINUTE);
        mHour = cal.get(Calendar.HOUR_OF_DAY);

        Drawable mHourHand = new BitmapDrawable(getResources(), hours);
        Drawable mMinuteHand = new BitmapDrawable(getResources(), minutes);
        Drawable mSecondHand = new BitmapDrawable(getResources(), seconds);

        // Example at 15:30:45: the hour angle is 15/12*360 = 450 degrees, which points the same
        // way as 90, the three o'clock mark; minutes give 180 and seconds 270. The hour angle uses
        // only the whole hour.
        f = (mHour / 12f) * 360;
        canvas.rotate(f, x, y);
        int w = mHourHand.getIntrinsicWidth();
        int h = mHourHand.getIntrinsicHeight();
        // The bounds centre the unrotated hand image on the dial centre, so the hand art must have
        // its pivot at the middle of the image.
        mHourHand.setBounds(x - (w / 2), y - (h / 2), (w / 2) + x,
                (h / 2) + y);
        mHourHand.draw(canvas);
        canvas.restore();
        canvas.save();



        f = (mMinutes / 60f) * 360;
        canvas.rotate(f, x, y);
        w = mMinuteHand.getIntrinsicWidth();
        h = mMinuteHand.getIntrinsicHeight();
        mMinuteHand.setBounds(x - (w / 2), y - (h / 2), (w / 2) + x,
                (h / 2) + y);
        mMinuteHand.draw(canvas);
        canvas.restore();
        canvas.save();




        f = (mSeconds / 60f) * 360;
        canvas.rotate(f, x, y);
        w = mSecondHand.getIntrinsicWidth();
        h = mSecondHand.getIntrinsicHeight();
        mSecondHand.setBounds(x - (w / 2), y - (h / 2), (w / 2) + x,
                (h / 2) + y);
        mSecondHand.draw(canvas);
        canvas.restore();


        // A fresh bitmap is built every second and replaces the previous one in the view.
        frontClock.setImageBitmap(bitcanvas);

    }

    class HandsTicker implements Runnable {
        public void run() {
            drawHands();
            // Re-posts itself after each draw, which gives a loop of roughly one second that stops
            // only when the callback is removed.
            handler.postDelayed(this, 1000);
        }
    }

    /**
     * Loads the first clock set's hands and the default dial from assets, scales all four to half
     * the screen width, saves them as base64 in Settings, and starts the ticker.
     */
    private void getBitmap() {
        hours = Common.getBitmapFromAsset(this, "Clock/Clock1/hours.png");
        minutes = Common.getBitmapFromAsset(this, "Clock/Clock1/minutes.png");
        seconds = Common.getBitmapFromAsset(this, "Clock/Clock1/seconds.png");
        dialpad = Common.getBitmapFromAsset(this, "dialpad_normal.png");

        dialpad = getResize(dialpad);
        hours = getResize(hours);
        minutes = getResize(minutes);
        seconds = getResize(seconds);

        settings.setHours(Common.encodeTobase64(hours));
        settings.setMinutes(Common.encodeTobase64(minutes));
        settings.setSecond(Common.encodeTobase64(seconds));
        settings.setCreatedDialPad(Common.encodeTobase64(dialpad));

        Utils.first = true;
        handler.postDelayed(handsTicker, 1000);
    }

    /**
     * Scales to half the screen width while keeping the aspect ratio, using integer maths.
     * Example: on a 1080-pixel-wide screen, a 200x400 image becomes 540 wide and 400*540/200 =
     * 1080 tall. The source must have a non-zero width.
     */
    public Bitmap getResize(Bitmap bitmap) {
        BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);
        int finalWidth = AndroidUtilites.getScreenWidth() / 2;
        return Bitmap.createScaledBitmap(bitmap, finalWidth, (d.getIntrinsicHeight() * finalWidth) / d.getIntrinsicWidth(), false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops the self-posting ticker; without this the Handler would keep drawing into this
        // activity after it is gone.
        handler.removeCallbacks(handsTicker);
        super.onDestroy();
    }


    /**
     * Builds the overflow menu from R.menu.main and routes each item. Returning true marks every
     * click as handled, even for ids that match no case.
     */
    void popupMenuMore(View view) {

        PopupMenu popup = new PopupMenu(this, view);
        popup.getMenuInflater().inflate(R.menu.main, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                switch (id) {
                    case R.id.menu_rateus:
                        try {
                            // Failures while rating are swallowed, so the menu closes quietly.
                            DoRate(getPackageName());
                        } catch (Exception e) {
                        }
                        break;
                    case R.id.menu_privacyurl:
                        startActivity(new Intent(getApplicationContext(), PrivacyPolicyActivity.class));
                        break;
                    case R.id.menu_tellafriend:
                        try {
                            Intent i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_SUBJECT,
                                    getResources().getString(R.string.tellafriend_tilte));
                            // The share text is the localised message followed by the web store
                            // link for this package.
                            String link = getResources().getString(R.string.tellafriend)
                                    + " https://play.google.com/store/apps/details?id="
                                    + getPackageName();
                            i.putExtra(Intent.EXTRA_TEXT, link);
                            startActivity(Intent.createChooser(i, "Share Application"));
                        } catch (Exception e) {
                        }
                        break;

                    default:
                        break;
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * Uses the same market-then-web fallback as the rate button. The flags open the store in its
     * own task and leave it out of this app's history. Any other exception, including one thrown
     * by the fallback, is ignored.
     */
    private void DoRate(String pkg) {
        try {
            // converting the URL String to a Android Market URI
            Uri uri = Uri.parse("market://details?id=" + pkg);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                // Actually try to go to the Android Market
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                // We are not on phone or Android Market isn't installed.
                // So, open a normal Browser instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("http://play.google.com/store/apps/details?id="
                                + pkg)));
            }
        } catch (Exception e) {
        }
    }
}
