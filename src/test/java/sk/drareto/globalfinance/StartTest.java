/*
 * Tests app start and the availability switch, beginning from the splash screen built with the
 * launcher intent. With a stored login the splash shows the version line, runs the version check
 * and a silent re-login, then opens the main screen and finishes. Without any network it shows a
 * toast and sends nothing. A newer server version shows an update dialog that opens the store. A
 * failed version check or re-login must still reach the main screen and keep the session token.
 * The "gfinance" entry of the backend's "apps" object switches the app off when 0 or missing,
 * routing to the not-available screen.
 */
package sk.drareto.globalfinance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import sk.drareto.globalfinance.activity.DefaultTabActivity;
import sk.drareto.globalfinance.activity.NotAvailableAcitivity;
import sk.drareto.globalfinance.activity.ProductsActivity;
import sk.drareto.globalfinance.activity.SplashScreenActivity;

/** Start and availability switch. */
public class StartTest extends AppTestBase {

    private Activity splash() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Built from the package's launch intent, the same way a launcher starts the app.
        return Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
    }

    @Test
    public void splashShowsVersionReLogsInAndOpensMainScreen() {
        logIn("jan.novak", "Heslo123");
        // Drops the login's own requests so the checks below see only those the splash sent.
        backend.requests.clear();
        Activity splash = splash();
        // The year comes from Calendar so the expected line stays right every year.
        assertEquals("© " + Calendar.getInstance().get(Calendar.YEAR) + " Acme Capital, verzia 1.2.1", text(splash, R.id.versionView));
        assertEquals(DefaultTabActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The app sends 41 as its local version; a server version above it triggers the update
        // dialog.
        assertEquals("41", backend.requests("settings/need_update").get(0).fields().get("local_version"));
        // The silent re-login sends the password stored at login.
        assertEquals("Heslo123", backend.requests("user/auth").get(0).fields().get("password"));
    }

    @Test
    public void withoutNetworkSplashToastsAndStays() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // No mobile network and a disconnected wifi make the device count as offline.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        Activity splash = splash();
        // Idling three seconds gives any delayed step time to run; still no screen may start, no
        // request go out and the splash stay open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(app.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(splash.isFinishing());
        assertTrue(backend.requests.isEmpty());
        // wifi alone (no mobile radio) is enough
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A second splash after wifi connects, with no mobile network, must reach the main screen.
        splash();
        assertEquals(DefaultTabActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void newerServerVersionShowsUpdateDialogOpeningStore() {
        // 42 is above the local version 41 the app sends, so the check asks for an update.
        backend.data().addProperty("currentVersion", 42);
        Activity splash = splash();
        assertTrue(waitUntil(() -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.need_update_title),
                ((TextView) dialog.findViewById(R.id.dialog_alert_title)).getText().toString());
        // The dialog button opens the app's store page and finishes the splash.
        dialog.findViewById(R.id.dialog_alert_button).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=sk.drareto.globalfinance", store.getDataString());
        assertTrue(splash.isFinishing());
        // Two more seconds prove no delayed start of the main screen follows the update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void failedVersionCheckOrReLoginStillOpensMainScreen() {
        logIn("jan.novak", "Heslo123");
        String token = prefs().getString("token", "");
        // A changed password makes the re-login fail, and the removed version makes the check fail
        // too; both failures together must still lead on.
        backend.data().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("password", "changed");
        backend.data().remove("currentVersion"); // the server answers need_update with an error
        splash();
        assertEquals(DefaultTabActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The failed re-login must not wipe the token stored at login.
        assertEquals("the session's token kept", token, prefs().getString("token", ""));
    }

    @Test
    public void failedReLoginOnResumeKeepsSessionToken() {
        logIn("jan.novak", "Heslo123");
        String token = prefs().getString("token", "");
        ActivityController<ProductsActivity> c = Robolectric.buildActivity(ProductsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        backend.data().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("password", "changed");
        // Pausing and resuming the screen starts a re-login, which clears the token to "" while it
        // runs and must restore it after the failure.
        c.pause().resume();
        assertEquals("", prefs().getString("token", null)); // while the re-login runs
        assertTrue("the session's token kept", waitUntil(() -> token.equals(prefs().getString("token", ""))));
    }

    /**
     * The session token lives in the default preferences, not the Consts-named file used for push.
     */
    private SharedPreferences prefs() { return PreferenceManager.getDefaultSharedPreferences(app); }

    @Test
    public void switchedOffAppShowsServersNotice() {
        JsonObject apps = backend.data().getAsJsonObject("apps");
        // 0 switches the app off; the notice screen then shows the title and information from the
        // same apps object.
        apps.addProperty("gfinance", 0);
        splash();
        Intent notice = nextStarted();
        assertEquals(NotAvailableAcitivity.class.getName(), notice.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(NotAvailableAcitivity.class, notice).setup().get();
        assertEquals(apps.get("title").getAsString(), text(a, R.id.not_available_title));
        assertEquals(apps.get("information").getAsString(), text(a, R.id.not_available_information));
    }

    @Test
    public void mainScreenChecksAvailabilityAndMissingKeyBlocks() {
        // A missing key blocks like 0, and the main screen checks it on its own, without the
        // splash.
        backend.data().getAsJsonObject("apps").remove("gfinance");
        Robolectric.buildActivity(DefaultTabActivity.class).setup();
        assertEquals(NotAvailableAcitivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
