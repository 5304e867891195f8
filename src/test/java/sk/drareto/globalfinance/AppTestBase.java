package sk.drareto.globalfinance;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sk.drareto.globalfinance.classes.Consts;
import sk.drareto.globalfinance.classes.UserLoginCallback;
import sk.drareto.globalfinance.classes.api.IApiMethods;
import sk.drareto.globalfinance.classes.api.ServiceGenerator;
import sk.drareto.globalfinance.classes.objects.AuthResponse;
import sk.drareto.stubs.backend.BackendStub;

/** The tests' common host part: the backend stand-in (one per JVM sandbox) and waiting for the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final BackendStub backend = BackendStub.start(0);
    static {
        System.setProperty("sk.drareto.globalfinance.url", backend.url());
        // the device trusts the stand-in's self-signed certificate
        System.setProperty("javax.net.ssl.trustStore", BackendStub.KEYSTORE.toAbsolutePath().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", BackendStub.KEYSTORE_PASSWORD);
    }

    protected final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetBackend() { backend.reset(); }

    /** Runs the main looper (network answers are posted to it) until done, at most 10 s. */
    protected static boolean waitUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        return true;
    }

    /** Logs the user in through the app's own login call and callback, which store the session. */
    protected void logIn(String login, String password) {
        boolean[] done = {false};
        ServiceGenerator.generate(Consts.API_URL, app).create(IApiMethods.class).authUserComplex(login, password)
                .enqueue(new UserLoginCallback(app) {
                    @Override public void onFirstLogin(AuthResponse.FirstLoginCaseException e) { }
                    @Override public void onLoginSuccessful() { done[0] = true; }
                });
        assertTrue("login of " + login, waitUntil(() -> done[0]));
    }

    protected static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    protected static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    /** Fills a login form (login screen, biometry setup) and taps its button. */
    protected static void submitLogin(Activity a, String login, String password) {
        ((EditText) a.findViewById(R.id.login_input)).setText(login);
        ((EditText) a.findViewById(R.id.login_password)).setText(password);
        a.findViewById(R.id.login_button).performClick();
    }

    /** The next activity the app started, as the system would receive it. */
    protected Intent nextStarted() {
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
