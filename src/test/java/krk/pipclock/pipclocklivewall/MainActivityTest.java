/*
 * Robolectric tests for the main screen. The field initialisers give each test a fresh, fully
 * set-up MainActivity, and next reads back launched intents from the application's shadow. Tests
 * cover the stored default theme and ticking clock, the live-wallpaper, rate, share and theme
 * buttons, and the popup menu behind image_privacy. They also cover the privacy page online and
 * offline, and the ad views.
 */
package krk.pipclock.pipclocklivewall;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import krk.pipclock.pipclocklivewall.Utility.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String STORE = "market://details?id=krk.pipclock.pipclocklivewall";

    /**
     * Runs once per test, since JUnit makes a new instance for each test method.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    private Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Opens the popup menu and clicks a row of its ListView; the tests use 0 for rate, 1 for
     * privacy and 2 for tell a friend.
     */
    private void tapMenu(int position) {
        activity.findViewById(R.id.image_privacy).performClick();
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        list.performItemClick(null, position, 0);
    }

    /**
     * Checks that the intent is a chooser and returns the intent it wraps.
     */
    private static Intent shared(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void mainScreenShowsTickingClockAndStoresDefaultTheme() {
        Settings settings = Settings.getInstance(activity);
        Bitmap dial = Common.decodeBase64(settings.getCreatedDialPad());
        // The stored dial and hours are 160 wide, and every pixel of the stored blur is BG, so the
        // default background is a flat 320×470 fill.
        assertEquals(160, dial.getWidth());
        assertEquals(160, Common.decodeBase64(settings.getHours()).getWidth());
        assertTrue(Pixels.count(Common.decodeBase64(settings.getCreatedPIPPhotoBlur()), Pixels.BG) == 320 * 470);

        ImageView clock = (ImageView) activity.findViewById(R.id.frontClock);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Bitmap first = Pixels.of(clock);
        for (int color : new int[]{Pixels.DIAL, Pixels.HOURS, Pixels.MINUTES, Pixels.SECONDS}) {
            assertTrue(Pixels.count(first, color) > 20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // assertNotSame only shows that a new Bitmap object was set after another second.
        assertNotSame(first, Pixels.of(clock));
        // Destroying the screen must remove the pending tick, or the tick would keep running after
        // the screen is gone.
        controller.pause().stop().destroy();
        assertFalse(activity.handler.hasCallbacks(activity.handsTicker));
    }

    @Test
    public void setWallpaperOpensLiveWallpaperChooserForTheService() {
        activity.findViewById(R.id.btn_wallpaper).performClick();
        Intent intent = next();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
        assertEquals(new ComponentName(activity, ClockWallpaperService.class),
                intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
    }

    @Test
    public void rateOpensStorePageAndFallsBackToWebPage() {
        activity.findViewById(R.id.btn_rate).performClick();
        assertEquals(Uri.parse(STORE), next().getData());
        tapMenu(0);
        assertEquals(Uri.parse(STORE), next().getData());

        // No store app: the button and the menu's "Rate us" open the web page in a browser instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=krk.pipclock.pipclocklivewall"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("browser", "browser.Main"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        activity.findViewById(R.id.btn_rate).performClick();
        assertEquals(web.getData(), next().getData());
        tapMenu(0);
        assertEquals(web.getData(), next().getData());
    }

    @Test
    public void shareAndTellAFriendOpenChooserWithStoreLink() {
        // The button shares the bare http link; the menu's tell-a-friend text ends with the https
        // link after a space.
        activity.findViewById(R.id.btn_share).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=krk.pipclock.pipclocklivewall",
                shared(next()).getStringExtra(Intent.EXTRA_TEXT));
        tapMenu(2);
        assertTrue(shared(next()).getStringExtra(Intent.EXTRA_TEXT).endsWith(" https://play.google.com/store/apps/details?id=krk.pipclock.pipclocklivewall"));
    }

    @Test
    public void themeButtonsOpenThemes() {
        activity.findViewById(R.id.btn_theme).performClick();
        assertEquals(ThemeActivity.class.getName(), next().getComponent().getClassName());
        activity.findViewById(R.id.image_Theme).performClick();
        assertEquals(ThemeActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void privacyPolicyLoadsUrlOnlineAndBundledPageOffline() {
        tapMenu(1);
        Intent intent = next();
        // The menu's intent builds the privacy screen. Online it loads the remote page, and its
        // back button finishes it.
        PrivacyPolicyActivity online = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
        assertEquals("http://policy-host.example/privacy.html", shadowOf((WebView) online.findViewById(R.id.webView1)).getLastLoadedUrl());
        online.findViewById(R.id.fback).performClick();
        assertTrue(online.isFinishing());

        // With no active network, the screen falls back to the bundled asset page and shows a
        // toast.
        shadowOf((ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PrivacyPolicyActivity offline = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
        assertEquals("file:///android_asset/Privacypolicy.html", shadowOf((WebView) offline.findViewById(R.id.webView1)).getLastLoadedUrl());
        assertEquals("Please connect to internet! ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adsGoThroughStandInAndNoneStopsAScreen() {
        // Both screens' adView must be an AdView; back on the themes screen finishes only that
        // screen.
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        ThemeActivity themes = Robolectric.setupActivity(ThemeActivity.class);
        assertTrue(themes.findViewById(R.id.adView) instanceof AdView);
        themes.findViewById(R.id.btn_back).performClick();
        assertTrue(themes.isFinishing());
        assertFalse(activity.isFinishing());
    }
}
