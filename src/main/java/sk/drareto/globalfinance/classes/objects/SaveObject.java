/*
 * Stores any object in shared preferences as Gson JSON under a key, and reads the raw JSON back
 * with an empty string as the default.
 */
package sk.drareto.globalfinance.classes.objects;

import android.content.Context;

import com.google.gson.Gson;

import sk.drareto.globalfinance.classes.SharedData;

@Deprecated
public class SaveObject {


    public static void saveObject(Context context, String key, Object value) {
        new SharedData().setPrefString(context, key, new Gson().toJson(value));
    }

    public static String getObject(Context context, String key) {
        return SharedData.getFromPrefString(context, key, "");
    }


}
