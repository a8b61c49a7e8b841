/*
 * Process-wide store for the clock images, each kept as a base64 string in the default shared
 * preferences. Setters use commit, which writes synchronously before returning. Getters return an
 * empty string when nothing has been saved.
 */
package krk.pipclock.pipclocklivewall;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Settings {
    private static Settings store;
    private SharedPreferences pref;

    private String PRE_PIP_PHOTO_BLUR = "pip_photo_blur";
    private String PRE_DIALPAD = "dialpad";
    private String PRE_HOURS = "hours";
    private String PRE_MINUTES = "minutes";
    private String PRE_SECOND = "second";

    /**
     * Created lazily on the first call and kept in a static field. Only the first caller's context
     * is used; later contexts are ignored.
     */
    public static Settings getInstance(Context context) {
        if (store == null) {
            store = new Settings(context);
        }
        return store;
    }

    private Settings(Context context) {
        pref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setCreatedPIPPhotoBlur(String val) {
        pref.edit().putString(PRE_PIP_PHOTO_BLUR, val).commit();
    }

    public String getCreatedPIPPhotoBlur() {
        return pref.getString(PRE_PIP_PHOTO_BLUR, "");
    }

    public void setCreatedDialPad(String val) {
        pref.edit().putString(PRE_DIALPAD, val).commit();
    }

    public String getCreatedDialPad() {
        return pref.getString(PRE_DIALPAD, "");
    }

    public void setHours(String val) {
        pref.edit().putString(PRE_HOURS, val).commit();
    }

    public String getHours() {
        return pref.getString(PRE_HOURS, "");
    }

    public void setMinutes(String val) {
        pref.edit().putString(PRE_MINUTES, val).commit();
    }

    public String getMinutes() {
        return pref.getString(PRE_MINUTES, "");
    }

    public void setSecond(String val) {
        pref.edit().putString(PRE_SECOND, val).commit();
    }

    public String getSecond() {
        return pref.getString(PRE_SECOND, "");
    }
}
