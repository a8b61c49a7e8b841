/*
 * Starts the app the way a launcher would and saves a screenshot. start resolves this package's
 * MAIN/LAUNCHER activity from the manifest and sets it up through Robolectric. It advances the
 * main looper three seconds, one at a time, so repeating tick posts run, then draws the decor view
 * into a PNG with save.
 */
package krk.pipclock.pipclocklivewall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start, not a test (run it with mvn -B test -Dtest=Launcher): starts the
 * launcher activity that the manifest names, as Android would, lets the clock tick a few seconds
 * and saves what the screen shows as target/screens/main.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first match; get(0) throws when the manifest declares no launcher activity.
        ActivityInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo;
        // Naming the component on the intent makes it the intent the activity sees from getIntent,
        // as on a real launch.
        main.setClassName(launcher.packageName, launcher.name);
        // Loads the activity class by the manifest's name; asSubclass fails at once if it is not
        // an Activity.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(Activity.class), main).setup().get();
        for (int second = 0; second < 3; second++) {
            // Stepping one second at a time lets each posted tick run and post the next within the
            // window.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        save(activity.getWindow().getDecorView(), new File("target/screens/main.png"));
    }

    static void save(View view, File file) throws Exception {
        // The path is relative to the working directory; its folder is created on first use.
        file.getParentFile().mkdirs();
        // try-with-resources closes the file even if compress throws.
        try (OutputStream out = new FileOutputStream(file)) {
            Pixels.drawn(view).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
