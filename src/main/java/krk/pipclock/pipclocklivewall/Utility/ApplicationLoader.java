/*
 * Application subclass that publishes the application context in a static field for helpers such
 * as AndroidUtilites. At start it creates the themes folder on external storage with an empty
 * .nomedia file in it.
 */
package krk.pipclock.pipclocklivewall.Utility;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import krk.pipclock.pipclocklivewall.R;

public class ApplicationLoader extends Application {
    /**
     * Volatile, so a context set on the main thread is seen by other threads; it stays null until
     * onCreate runs.
     */
    public static volatile Context applicationContext;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();

        // The themes folder that the theme grids list and the downloads are unzipped into.
        File themes = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/" + getString(R.string.app_name_folder));
        try {
            // mkdirs and createNewFile just return false when the folder or file already exists,
            // so repeated starts are harmless; an IOException is only printed.
            themes.mkdirs();
            new File(themes, ".nomedia").createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
