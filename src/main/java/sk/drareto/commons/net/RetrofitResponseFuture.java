/*
 * Turns a Retrofit callback into a future: a 2xx response completes it with the body, while a
 * non-2xx response or a transport failure completes it exceptionally.
 */
package sk.drareto.commons.net;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sk.drareto.commons.concurrent.BasicCompletableFuture;

public class RetrofitResponseFuture<TYPE> extends BasicCompletableFuture<TYPE> implements Callback<TYPE> {
    @FunctionalInterface
    public interface ResponseErrorExtractor {
        /**
         * Allowed to throw IOException, for example while reading the error body; any exception it
         * throws is wrapped as a cause.
         */
        Throwable extract(Response<?> response) throws IOException;
    }

    private ResponseErrorExtractor errorExtractor;

    public RetrofitResponseFuture(ResponseErrorExtractor errorExtractor) {
        this.errorExtractor = errorExtractor;
    }

    public RetrofitResponseFuture() {
        this(null);
    }

    public void setErrorExtractor(ResponseErrorExtractor errorExtractor) {
        this.errorExtractor = errorExtractor;
    }

    @Override
    public void onResponse(Call<TYPE> call, Response<TYPE> response) {
        if (response.isSuccessful()) {
            complete(response.body());
        } else {
            // Read once so a concurrent setErrorExtractor cannot swap it mid-call.
            final ResponseErrorExtractor errorExtractor = this.errorExtractor;
            if (errorExtractor != null) {
                try {
                    final Throwable err = errorExtractor.extract(response);
                    onFailure(call, err);
                } catch (Exception ex) {
                    // The extractor's own failure becomes the cause, so the future still completes
                    // exceptionally.
                    onFailure(call, new RuntimeException("Error conversion failed", ex));
                }
            } else {
                // Without an extractor, only the status code is reported, e.g. "HTTP 404".
                onFailure(call, new RuntimeException("HTTP " + response.code()));
            }
        }
    }

    @Override
    public void onFailure(Call<TYPE> call, Throwable throwable) {
        completeExceptionally(throwable);
    }
}
