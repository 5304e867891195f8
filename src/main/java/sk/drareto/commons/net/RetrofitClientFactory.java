/*
 * Builds Retrofit clients for one base URL, each sending headers computed per client from a
 * context and an access token. createClient asks the HeaderOverrideProvider for the header map and
 * marks those names as redacted in the shared body-level logger. It then builds an OkHttp client
 * whose first interceptor writes the headers into every request. Converter factories added through
 * addConverter are registered, in insertion order, on each client built afterwards.
 */
package sk.drareto.commons.net;

import android.content.Context;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class RetrofitClientFactory {
    /**
     * Headers.Builder.set removes existing values for a name before adding the override. A request
     * that already carried that header therefore sends only the override value.
     */
    private static class RequestSigner implements Interceptor {
        public final Map<String, String> headerOverrides;

        public RequestSigner(Map<String, String> headerOverrides) {
            this.headerOverrides = headerOverrides;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Headers.Builder headerBuilder = request.headers().newBuilder();
            for (final Map.Entry<String, String> headerOverride : headerOverrides.entrySet()) {
                headerBuilder.set(headerOverride.getKey(), headerOverride.getValue());
            }
            final Headers headers = headerBuilder.build();
            final Request requestWithHeaders = request.newBuilder().headers(headers).build();
            return chain.proceed(requestWithHeaders);
        }
    }

    @FunctionalInterface
    public interface HeaderOverrideProvider {
        Map<String, String> createHeaderOverrides(Context cx, String accessToken);
    }

    public final List<Converter.Factory> converters = new LinkedList<>();
    public final HeaderOverrideProvider headerOverrideProvider;
    public final String apiUrl;
    public final HttpLoggingInterceptor logger;

    public RetrofitClientFactory(String apiUrl, HeaderOverrideProvider headerOverrideProvider) {
        this.headerOverrideProvider = headerOverrideProvider;
        this.apiUrl = apiUrl;

        this.logger = new HttpLoggingInterceptor();
        // BODY logs the headers and bodies of requests and responses. Redactions accumulate on
        // this single logger, so names redacted for earlier clients stay redacted.
        this.logger.setLevel(HttpLoggingInterceptor.Level.BODY);
    }

    public RetrofitClientFactory addConverter(Converter.Factory converter) {
        this.converters.add(converter);
        return this;
    }

    public Retrofit createClient(Context context, String accessToken) {
        final Map<String, String> headerOverrides = headerOverrideProvider.createHeaderOverrides(context, accessToken);
        for (final String headerName : headerOverrides.keySet()) {
            logger.redactHeader(headerName);
        }
        final OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        // Added before the logger, so logged requests already include the overrides, with their
        // values redacted.
        httpClientBuilder.addInterceptor(new RequestSigner(headerOverrides));
        httpClientBuilder.addInterceptor(logger);
        final OkHttpClient httpClient = httpClientBuilder.build();

        final Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                .baseUrl(this.apiUrl)
                .client(httpClient);
        for (final Converter.Factory converter : converters) {
            // Retrofit tries converter factories in registration order, so an earlier factory wins
            // for any type that both can handle.
            retrofitBuilder.addConverterFactory(converter);
        }
        return retrofitBuilder.build();
    }
}
