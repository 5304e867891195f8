/*
 * Builds Retrofit clients in two ways and adds the app's headers to every request. The static
 * generate reads the stored token and the package versionCode into static fields, and an
 * interceptor reads those fields each time a request is sent. The instance path asks a
 * HeaderOverrideProvider for a header map once, in createClient, and RequestSigner sets that map
 * on each request. FACTORY_COMPAT hands the same job to the shared RetrofitClientFactory with
 * CompatHeaderOverrideProvider.
 */
package sk.drareto.globalfinance.classes.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import sk.drareto.commons.compat.CompatHeaderOverrideProvider;
import sk.drareto.commons.net.RetrofitClientFactory;
import sk.drareto.globalfinance.classes.Consts;
import sk.drareto.globalfinance.classes.Helper;
import sk.drareto.globalfinance.classes.SharedData;

public class ServiceGenerator {


    /**
     * The 41 here matches the literal that DefaultHeaderOverrideProvider sends as AppVersion.
     */
    public static final CompatHeaderOverrideProvider HEADERS = new CompatHeaderOverrideProvider("GF", 41, DeviceCode::getCode);
    public static final RetrofitClientFactory FACTORY_COMPAT = new RetrofitClientFactory(Consts.API_URL, HEADERS)
            .addConverter(GsonConverterFactory.create());

    @Deprecated
    public static final ServiceGenerator INSTANCE = new ServiceGenerator(Consts.API_URL, DefaultHeaderOverrideProvider.INSTANCE);
    @Deprecated
    public final HeaderOverrideProvider headerOverrideProvider;
    @Deprecated
    public final String apiUrl;
    @Deprecated
    public final HttpLoggingInterceptor logger;

    @Deprecated
    private static int versionCode = 0;

    @Deprecated
    @FunctionalInterface
    public interface HeaderOverrideProvider {
        Map<String, String> createHeaderOverrides(Context context, String loginToken);
    }

    @Deprecated
    public static class DefaultHeaderOverrideProvider implements HeaderOverrideProvider {
        public static final DefaultHeaderOverrideProvider INSTANCE = new DefaultHeaderOverrideProvider();
        public static final String HDR_KEY_AUTH = "Authorization";
        public static final String HDR_KEY_USERAGENT = "User-Agent";
        public static final String HDR_KEY_DEVICE = "Device";
        public static final String HDR_KEY_VERSION = "AppVersion";

        private static final String HDR_AUTH_NOTOKEN = "";
        private static final String HDR_USER_AGENT = "GF Android app";

        @Override
        public Map<String, String> createHeaderOverrides(Context context, String loginToken) {
            Map<String, String> overrideMap = new HashMap<>();

            overrideMap.put(HDR_KEY_USERAGENT, HDR_USER_AGENT);
            // A token "abc" becomes "Bearer abc"; a null token gives HDR_AUTH_NOTOKEN, so the
            // header is still present and replaces any Authorization value the request had.
            overrideMap.put(HDR_KEY_AUTH, buildAuthorizationString(loginToken));
            overrideMap.put(HDR_KEY_DEVICE, DeviceCode.getCode(context));
            // AppVersion here is the fixed 41, unlike generate, which sends the installed package
            // versionCode.
            overrideMap.put(HDR_KEY_VERSION, String.valueOf(41));

            return overrideMap;
        }

        private String buildAuthorizationString(String loginToken) {
            if (loginToken == null) {
                return HDR_AUTH_NOTOKEN;
            }

            return String.format("Bearer %s", loginToken);
        }
    }

    /**
     * authorizationString and versionCode are static and read by the interceptor when a request is
     * sent, so each call to generate changes the headers of clients built by earlier calls too.
     * With a null context, versionCode keeps its last value, 0 before any call.
     */
    @Deprecated
    public static Retrofit generate(String apiUrl, final Context context) {

            if(context!=null) {
                // A stored token "abc" yields "Bearer abc"; an empty or missing token leaves the
                // header value blank.
                if (!Helper.isStringEmpty(SharedData.getFromPrefString(context, "token", ""))) {
                    authorizationString = "Bearer " + SharedData.getFromPrefString(context, "token", "");
                } else {
                    authorizationString = "";
                }

                PackageInfo packageInfo = null;
                try {
                    packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                versionCode = packageInfo.versionCode;
            }
            else
            {
                authorizationString = "";
            }
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Bodies are logged only for debuggable builds; a null context counts as not debuggable.
        logging.setLevel(isDebuggable(context) ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);


        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        // header() replaces any existing value with the same name, so these four headers are
        // always the ones sent.
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                String userAgent = "GF Android app";
                // Request customization: add request headers
                Request.Builder requestBuilder = original.newBuilder()
                        .header("User-Agent", userAgent)
                        .header("Authorization", authorizationString)
                        .header("Device", DeviceCode.getCode(context))
                        .header("AppVersion", ""+versionCode)
                        .method(original.method(), original.body());
                Request request = requestBuilder.build();
                Headers headers = request.headers();
                int namesCount = headers.size();
                // Logs every header except Content-Type, Content-Length and Authorization.
                for (int i = 0; i < namesCount; i++)
                {
                    String headerName = headers.name(i);
                    if (!"Content-Type".equalsIgnoreCase(headerName) && !"Content-Length".equalsIgnoreCase(headerName)
                            && !"Authorization".equalsIgnoreCase(headerName)) {
                        Log.i("GF", headerName + ": " + headers.value(i));
                    }
                }
                return chain.proceed(request);
            }
        });
        // Added after the header interceptor, so the logged request shows the headers set above.
        httpClient.addInterceptor(logging);

        OkHttpClient client = httpClient.build();

        return new Retrofit.Builder()
                .baseUrl(apiUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    @Deprecated
    private static String authorizationString;

    private static boolean isDebuggable(Context context) {
        return context != null
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The logger is always set to BODY, but createClient attaches it only for debuggable builds.
     */
    @Deprecated
    public ServiceGenerator(String apiUrl, HeaderOverrideProvider headerOverrideProvider) {
        this.headerOverrideProvider = headerOverrideProvider;
        this.apiUrl = apiUrl;
        this.logger = new HttpLoggingInterceptor();
        this.logger.setLevel(HttpLoggingInterceptor.Level.BODY);
    }

    @Deprecated
    public Retrofit createClient(final Context context, final String loginToken) {
        // Headers, the token included, are computed once here, so a client built before login
        // keeps sending the old token and must be rebuilt.
        Map<String, String> overrides = headerOverrideProvider.createHeaderOverrides(context, loginToken);

        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        // RequestSigner is added before the logger, so logged requests already include the
        // overrides.
        httpClientBuilder.addInterceptor(new RequestSigner(overrides));
        if (isDebuggable(context)) {
            httpClientBuilder.addInterceptor(logger);
        }
        OkHttpClient client = httpClientBuilder.build();

        return new Retrofit.Builder()
                .baseUrl(apiUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    @Deprecated
    private static class RequestSigner implements Interceptor {
        public final Map<String, String> headerOverrides;

        public RequestSigner(Map<String, String> headerOverrides) {
            this.headerOverrides = headerOverrides;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            Headers.Builder headerBuilder = request.headers().newBuilder();
            // set replaces every existing value of each named header; headers not in the map are
            // left on the request.
            for (Map.Entry<String, String> e : headerOverrides.entrySet()) {
                headerBuilder.set(e.getKey(),e.getValue());
            }

            Headers headers = headerBuilder.build();

            return chain.proceed(request.newBuilder()
                    .headers(headers)
                    .build());
        }
    }

}
