/*
 * Checks that clients built by RetrofitClientFactory with a CompatHeaderOverrideProvider send
 * Authorization, User-Agent, AppVersion and Device. Each request goes to a local HTTP server that
 * keeps the headers of the last request it received.
 */
package sk.drareto.commons.compat;

import static org.junit.Assert.*;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import okhttp3.ResponseBody;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import sk.drareto.commons.net.RetrofitClientFactory;

@RunWith(RobolectricTestRunner.class)
public class HeaderOverrideTest {
    interface Api {
        @GET("ping")
        Call<ResponseBody> ping(@Header("User-Agent") String agent);
    }

    /**
     * Binding to port 0 lets the system pick a free port; send reads the actual port back from the
     * server.
     */
    private final HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile Headers received;

    public HeaderOverrideTest() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            received = ex.getRequestHeaders();
            // A length of -1 means a response without a body, so the call can finish as soon as
            // the headers are sent.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // Stopping with no delay frees the port; JUnit builds a new instance, and so a new server,
        // for each test.
        server.stop(0);
    }

    private Headers send(String token) throws Exception {
        RetrofitClientFactory factory = new RetrofitClientFactory(
                "http://127.0.0.1:" + server.getAddress().getPort() + "/api/",
                new CompatHeaderOverrideProvider("GF", 41, cx -> "device-7"));
        // execute runs synchronously, and the handler sets received before it replies, so the
        // headers are in place when send returns them.
        assertTrue(factory.createClient(RuntimeEnvironment.getApplication(), token).create(Api.class)
                .ping("okhttp-own").execute().isSuccessful());
        return received;
    }

    @Test
    public void sendsTheFourHeaders() throws Exception {
        Headers h = send("tok123");
        // Headers.get returns a list of values, which is why each expected value is wrapped in
        // brackets.
        assertEquals("[Bearer tok123]", h.get("Authorization").toString());
        // the override replaces the header already on the request, it does not add a second one
        assertEquals("[GF Android app]", h.get("User-Agent").toString());
        assertEquals("[41]", h.get("AppVersion").toString());
        assertEquals("[device-7]", h.get("Device").toString());

        // without a token Authorization is still sent, empty
        assertEquals("[]", send(null).get("Authorization").toString());
    }
}
