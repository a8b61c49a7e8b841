/*
 * Connectivity checks through the system ConnectivityManager, fetched again from the given context
 * on each call; the shared instance keeps no state of its own.
 */
package krk.pipclock.pipclocklivewall.Utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AppStatus {
    private static final AppStatus instance = new AppStatus();

    public static AppStatus getInstance(Context context) {
        return instance;
    }

    private static ConnectivityManager manager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** True when there is an active network and it is connected. */
    public boolean isOnline(Context context) {
        // getActiveNetworkInfo gives null when no network is active, so that case answers false
        // instead of throwing.
        NetworkInfo info = manager(context).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when Wi-Fi or mobile data is connected. */
    public boolean haveNetworkConnection(Context context) {
        // Every network the manager reports is checked, not just the active one, so a connected
        // Wi-Fi counts even when another network is active. Other types are ignored, and an empty
        // list gives false.
        for (NetworkInfo info : manager(context).getAllNetworkInfo()) {
            int type = info.getType();
            if ((type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_MOBILE) && info.isConnected()) {
                return true;
            }
        }
        return false;
    }
}
