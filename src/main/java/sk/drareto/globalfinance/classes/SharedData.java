/*
 * Stores and reads single int and string values in one private preferences file named by
 * Consts.SHARED_PREFERENCES, which every call fetches again through the given context.
 */
package sk.drareto.globalfinance.classes;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes single values in the app's default preferences file, Consts.SHARED_PREFERENCES.
 */
public class SharedData {

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(Consts.SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The setters are instance methods while the getters and removal are static, so writing needs
     * a SharedData object and reading does not.
     */
    public void setPrefInt(Context context, String key, int value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after it already sees the new value.
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public void setPrefString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static int getFromPrefInt(Context context, String key, int defaultValue) {
        // defaultValue is returned when the key is absent.
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static String getFromPrefString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void removeSharedData(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
    }
}
