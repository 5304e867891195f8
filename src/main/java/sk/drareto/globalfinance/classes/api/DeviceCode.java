package sk.drareto.globalfinance.classes.api;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DeviceCode {

    /**
     * The device's ANDROID_ID, sent as the Device header; the device model when it is missing.
     */
    public static String getCode(Context context) {
        String code = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return code != null ? code : Build.MODEL;
    }
}
