/*
 * Builds the fixed set of HTTP header values that a RetrofitClientFactory applies to requests:
 * user agent, bearer authorization, a device code and the app version number. The user agent is
 * built once from the app tag at construction. The device code is asked of the supplied provider
 * on each call, so it can differ between requests.
 */
package sk.drareto.commons.compat;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import sk.drareto.commons.net.RetrofitClientFactory;

public class CompatHeaderOverrideProvider implements RetrofitClientFactory.HeaderOverrideProvider
{
    public static final String HDR_KEY_AUTH = "Authorization";

    public static final String HDR_KEY_DEVICE = "Device";

    public static final String HDR_KEY_VERSION = "AppVersion";

    public static final String HDR_KEY_USERAGENT = "User-Agent";
    private static final String HDR_USER_AGENT_SUFFIX = " Android app";
    /**
     * A null token still yields an Authorization entry, set to this constant, rather than leaving
     * the key out.
     */
    private static final String HDR_AUTH_NOTOKEN = "";

    public final int appVersion;
    public final String appTag;
    private final String userAgent;
    private final DeviceCodeProvider deviceCodeProvider;

    public CompatHeaderOverrideProvider(String appTag, int appVersion, DeviceCodeProvider deviceCodeProvider)
    {
        this.deviceCodeProvider = deviceCodeProvider;
        this.appVersion = appVersion;
        this.appTag = appTag;
        // Example: app tag "MyApp" gives the user agent "MyApp Android app".
        this.userAgent = appTag + HDR_USER_AGENT_SUFFIX;
    }

    /**
     * The device code provider is shared by reference with the copied instance.
     */
    public CompatHeaderOverrideProvider(CompatHeaderOverrideProvider copy)
    {
        this.deviceCodeProvider = copy.deviceCodeProvider;
        this.appVersion = copy.appVersion;
        this.appTag = copy.appTag;
        this.userAgent = copy.userAgent;
    }

    public String getDeviceCode(Context context)
    {
        return deviceCodeProvider.getDeviceCode(context);
    }

    private String buildAuthorizationString(String authToken)
    {
        if (authToken == null)
        {
            return HDR_AUTH_NOTOKEN;
        }
        // Example: token "abc" becomes "Bearer abc".
        return String.format("Bearer %s", authToken);
    }

    @Override
    public Map<String, String> createHeaderOverrides(Context context, String authToken)
    {
        // A fresh map on each call, so a caller may change it without affecting later requests.
        Map<String, String> result = new HashMap<>();
        result.put(HDR_KEY_USERAGENT, userAgent);
        result.put(HDR_KEY_AUTH, buildAuthorizationString(authToken));
        result.put(HDR_KEY_DEVICE, deviceCodeProvider.getDeviceCode(context));
        result.put(HDR_KEY_VERSION, String.valueOf(appVersion));
        return result;
    }

    @FunctionalInterface
    public interface DeviceCodeProvider
    {
        String getDeviceCode(Context context);
    }
}
