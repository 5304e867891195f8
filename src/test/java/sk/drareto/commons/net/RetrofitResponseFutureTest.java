/*
 * Tests RetrofitResponseFuture, which is settled by onResponse and read through get(), together
 * with the KamoskesqueApiException helpers that turn error bodies into exceptions and user
 * messages. The future's constructor argument decides how an error response fails it:
 * errorExtractor(Reply.class) yields a KamoskesqueApiException, an extractor that throws yields a
 * conversion failure wrapping that exception, and the no-argument future reports just the HTTP
 * code. Each failing case goes through the failure helper, which unwraps the ExecutionException.
 */
package sk.drareto.commons.net;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.Response;
import sk.drareto.commons.compat.KamoskesqueApiException;
import sk.drareto.commons.compat.KamoskesqueRestObject;
import sk.drareto.globalfinance.R;

@RunWith(RobolectricTestRunner.class)
public class RetrofitResponseFutureTest {
    /**
     * The field names match the keys of the JSON error bodies below, and the extractor fills them,
     * as the assertion on response.getError() shows.
     */
    static class Reply implements KamoskesqueRestObject {
        boolean result;
        String error;

        public boolean isSuccessful() { return result; }

        public String getError() { return error; }
    }

    /**
     * Retrofit's Response.error throws IllegalArgumentException for codes below 400, so callers
     * pass 4xx or 5xx codes.
     */
    private static Response<Reply> failed(int code, String json) {
        return Response.error(code, ResponseBody.create(json, MediaType.get("application/json")));
    }

    /**
     * The future is settled before get() is called, so get() returns or throws at once. If it
     * returns normally, the helper fails the test instead of returning a cause.
     */
    private static Throwable failure(RetrofitResponseFuture<Reply> f, Response<Reply> r) throws Exception {
        f.onResponse(null, r);
        try {
            f.get();
        } catch (ExecutionException e) {
            return e.getCause();
        }
        throw new AssertionError("not failed");
    }

    @Test
    public void settlesFromResponse() throws Exception {
        Reply ok = new Reply();
        RetrofitResponseFuture<Reply> f = new RetrofitResponseFuture<>();
        // A 2xx code other than 200 still settles the future with the body.
        f.onResponse(null, Response.success(201, ok));
        assertSame(ok, f.get());

        Throwable api = failure(new RetrofitResponseFuture<>(KamoskesqueApiException.errorExtractor(Reply.class)),
                failed(401, "{\"result\":false,\"error\":\"Zlé heslo\"}"));
        assertTrue(api instanceof KamoskesqueApiException);
        assertEquals("Zlé heslo", api.getMessage());
        assertEquals("Zlé heslo", ((KamoskesqueApiException) api).response.getError());

        IOException unreadable = new IOException("x");
        // The extractor throws, so the future fails with its own "Error conversion failed" message
        // and keeps the thrown IOException as the cause.
        Throwable conv = failure(new RetrofitResponseFuture<>(r -> { throw unreadable; }), failed(500, "{}"));
        assertEquals("Error conversion failed", conv.getMessage());
        assertSame(unreadable, conv.getCause());

        // Without an extractor the body is ignored and the message is "HTTP " plus the status
        // code.
        assertEquals("HTTP 404", failure(new RetrofitResponseFuture<>(), failed(404, "x")).getMessage());
    }

    @Test
    public void apiExceptionRules() {
        Context cx = RuntimeEnvironment.getApplication();
        Reply body = new Reply();
        body.error = "kód neplatí";
        KamoskesqueApiException api = new KamoskesqueApiException(body);
        int msg = R.string.firstlogin_step_smscode_submit_error, fallback = R.string.firstlogin_generic_error;
        // For an API exception the message resource is formatted with the server's error text in
        // parentheses. Any other exception gets its own message after a prefix, as the IOException
        // case shows.
        assertEquals("SMS kód sa nepodarilo overiť (kód neplatí)",
                KamoskesqueApiException.getUserErrorMessage(cx, api, msg, fallback));
        assertEquals("Chyba: timeout",
                KamoskesqueApiException.getUserErrorMessage(cx, new IOException("timeout"), msg, fallback));

        // The body has no result key, yet the exception message is still the error field.
        assertEquals("kód neplatí", KamoskesqueApiException.fromError(failed(400,
                "{\"error\":\"kód neplatí\"}"), Reply.class).getMessage());
        try {
            // fromError accepts error responses alone; a successful one raises
            // IllegalArgumentException, caught by the empty block.
            KamoskesqueApiException.fromError(Response.success(body), Reply.class);
            fail("successful response converted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
