/*
 * Drives ThemeActivity under Robolectric against a ThemeServer that is started before each test
 * and stopped after it, so the online tab's listing, thumbnails and zips come from the served
 * themes tree. install copies a served theme into the device's themes folder so that it counts as
 * already downloaded. Thumbnails, listing and downloads finish in the background, so each test
 * polls with await, which draws the window and advances the main looper until a condition holds.
 * The tests then check the grid, toasts, dialogs, started intents and the files on disk.
 */
package krk.pipclock.pipclocklivewall;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import krk.pipclock.pipclocklivewall.Utility.Utils;
import themeserver.ThemeServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThemeActivityTest {
    /**
     * The PACKAGE/FOLDER part of the tree the server serves, with one folder per theme; expected
     * files are read from it byte for byte.
     */
    static final File SERVED = new File("stubs/themes/krk.pipclock.pipclocklivewall/Clock");
    /**
     * The files of one theme; install and the download check both walk this list.
     */
    static final String[] FILES = {"mask.png", "hours.png", "minutes.png", "seconds.png", "dialpad.png", "sample.png"};
    private HttpServer server;
    private ThemeActivity activity;

    static File themes() {
        // The app's themes folder on external storage; the test at startup asserts .nomedia here,
        // so the activity uses this same path.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/krk.pipclock.pipclocklivewall/PIPClockThemes");
    }

    static void install(String name) throws Exception {
        // Creates the theme folder and its parents first, since Files.copy needs the target
        // folder; without REPLACE_EXISTING, a second install of the same name into an existing
        // folder throws FileAlreadyExistsException.
        new File(themes(), name).mkdirs();
        for (String file : FILES) {
            Files.copy(new File(SERVED, name + "/" + file).toPath(), new File(themes(), name + "/" + file).toPath());
        }
    }

    @Before
    public void startServer() throws Exception {
        // A new server for each test, on port 80 and serving the whole stubs/themes tree;
        // stopServer frees the port so the next test can bind it.
        server = ThemeServer.start(new File("stubs/themes"), 80);
    }

    @After
    public void stopServer() {
        // A delay of 0 stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    private RecyclerView grid() {
        return (RecyclerView) activity.findViewById(R.id.recyclerview);
    }

    /** Lets the main looper and the app's background work run until done, drawing so Ion starts. */
    private void await(BooleanSupplier done) throws Exception {
        // At most 300 rounds, each advancing the main looper's clock by 50 ms and sleeping 10 ms
        // of real time, so background threads can finish while the looper runs what they posted.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Pixels.drawn(activity.getWindow().getDecorView());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    private BooleanSupplier thumbnail(int position, int color) {
        return () -> {
            RecyclerView.ViewHolder holder = grid().findViewHolderForAdapterPosition(position);
            // A null holder means the row is not laid out yet and counts as not done; more than
            // 100 matching pixels means the thumbnail image arrived.
            return holder != null && Pixels.count(Pixels.drawn(holder.itemView.findViewById(R.id.themeIcon)), color) > 100;
        };
    }

    private boolean pressed(int view, int drawable) {
        // sameAs compares pixels, so the tab must show exactly the named drawable as decoded here.
        return Pixels.of((ImageView) activity.findViewById(view)).sameAs(BitmapFactory.decodeResource(activity.getResources(), drawable));
    }

    @Test
    public void offlineTabListsThemesAndPickingOneOpensComposer() throws Exception {
        install("Round");
        activity = Robolectric.setupActivity(ThemeActivity.class);
        // Starting the activity creates .nomedia in the themes folder.
        assertTrue(new File(themes(), ".nomedia").exists());
        assertEquals(1, grid().getAdapter().getItemCount());
        // Waits until the first thumbnail shows over 100 pixels near this colour, which Round's
        // sample image must hold.
        await(thumbnail(0, 0xFFFFB300));

        // Picking a theme stores its name in Utils.themename and asks for a gallery photo through
        // ACTION_PICK.
        grid().findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("Round", Utils.themename);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

        Uri photo = Uri.parse("content://media/external/images/media/7");
        // Feeding back the gallery's answer must start ApplyThemeActivity with that photo's URI
        // and finish this activity.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        Intent compose = shadowOf(activity).getNextStartedActivity();
        assertEquals(ApplyThemeActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals(photo, compose.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlineTabListsServedThemesLessDownloadedWithThumbnails() throws Exception {
        install("Round");
        activity = Robolectric.setupActivity(ThemeActivity.class);
        activity.findViewById(R.id.online).performClick();
        // The tab images swap: online shows pressed and offline shows not pressed.
        assertTrue(pressed(R.id.online, R.drawable.online_presed) && pressed(R.id.offline, R.drawable.offline_notpresed));
        await(() -> grid().getAdapter().getItemCount() == 2);
        // Round is already installed, so it is left out of the three served themes; the server
        // sorts names, which gives Diamond then Square.
        assertEquals(Arrays.asList("Diamond", "Square"), activity.onlineTheme);
        await(thumbnail(0, 0xFF8E24AA));
        await(thumbnail(1, 0xFF00ACC1));

        activity.findViewById(R.id.offline).performClick();
        assertTrue(pressed(R.id.offline, R.drawable.offline_presed) && pressed(R.id.online, R.drawable.online_notpresed));
        // Going back to the offline tab swaps the grid back to the offline adapter.
        assertTrue(grid().getAdapter() instanceof OfflineThemeListAdapter);
    }

    @Test
    public void tapDownloadsThemeUnzipsItAndRefreshesGrid() throws Exception {
        // Nothing is installed, so all three served themes are listed and position 0 is Diamond.
        activity = Robolectric.setupActivity(ThemeActivity.class);
        activity.findViewById(R.id.online).performClick();
        await(() -> grid().getAdapter().getItemCount() == 3);
        grid().findViewHolderForAdapterPosition(0).itemView.performClick();

        File theme = new File(themes(), "Diamond");
        // Done when sample.png has bytes and Diamond.zip is gone, which shows that extraction ran
        // and removed the archive.
        await(() -> new File(theme, "sample.png").length() > 0 && !new File(themes(), "Diamond.zip").exists());
        for (String file : FILES) {
            assertArrayEquals(Files.readAllBytes(new File(SERVED, "Diamond/" + file).toPath()), Files.readAllBytes(new File(theme, file).toPath()));
        }
        // Shown: the listing, the download's progress, the extraction.
        assertEquals(100, ((ProgressDialog) ShadowDialog.getShownDialogs().get(1)).getProgress());

        // After the download Diamond drops out of the online list, and the offline tab lists the
        // one new theme.
        await(() -> grid().getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("Round", "Square"), activity.onlineTheme);
        activity.findViewById(R.id.offline).performClick();
        assertEquals(1, grid().getAdapter().getItemCount());
    }

    @Test
    public void onlineTabWithoutNewThemesInvalidAnswerUnreachableServiceOrNetwork() throws Exception {
        // With every served theme installed, the online list comes back empty and the app says so
        // in a toast.
        for (String name : new String[]{"Diamond", "Round", "Square"}) {
            install(name);
        }
        activity = Robolectric.setupActivity(ThemeActivity.class);
        activity.findViewById(R.id.online).performClick();
        await(() -> "No more downloads".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, grid().getAdapter().getItemCount());

        // An answer that holds only the service's "Invalid Arguments !" string is taken as no
        // list: setupOnlineGrid clears onlineTheme and leaves the grid empty.
        activity.onlineTheme = new ArrayList<>(Collections.singletonList("Invalid Arguments !"));
        activity.setupOnlineGrid();
        assertNull(activity.onlineTheme);
        assertEquals(0, grid().getAdapter().getItemCount());

        // With the server down, the listing request fails and onlineTheme stays null.
        server.stop(0);
        activity.findViewById(R.id.online).performClick();
        await(() -> "Could not list themes".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(activity.onlineTheme);

        ShadowConnectivityManager networks = shadowOf((ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE));
        // Wi-Fi and mobile are both marked disconnected, and the toast is checked at once with no
        // await.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            networks.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        activity.findViewById(R.id.online).performClick();
        assertEquals("Please connect to internet...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void zipEntryOutsideThemesFolderIsRefused() throws Exception {
        activity = Robolectric.setupActivity(ThemeActivity.class);
        // Points the activity's unzip at the themes folder and at an archive built by hand, whose
        // only entry names a path one level above it.
        activity.unzipLocation = themes() + File.separator;
        activity.zipFile = activity.unzipLocation + "evil.zip";
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(activity.zipFile))) {
            zip.putNextEntry(new ZipEntry("../evil.txt"));
            zip.write("outside".getBytes());
        }
        activity.unzip();
        // unzip works in the background behind a progress dialog, so the dialog closing marks its
        // end.
        await(() -> !activity.mProgressDialog.isShowing());
        assertFalse(new File(themes().getParentFile(), "evil.txt").exists());
        // The refused archive is kept, unlike the successful download above, where the zip is
        // removed.
        assertTrue(new File(activity.zipFile).exists());
    }
}
