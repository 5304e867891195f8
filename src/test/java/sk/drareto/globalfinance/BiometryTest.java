/*
 * Runs one long scenario for biometric login: enabling it in settings, logging in with it, an
 * expired stored token, switching it off and back on, and a device that cannot authenticate. Steps
 * share state in two preference stores: "biometry" holds the enabled flag and a copied session
 * token, while the default preferences hold the login session. Each step relies on the one before,
 * so their order matters. The settings switch starts BiometrySetupActivity for a result, and the
 * switch is checked only once that result is delivered back.
 */
package sk.drareto.globalfinance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import sk.drareto.globalfinance.activity.BiometrySetupActivity;
import sk.drareto.globalfinance.activity.DefaultTabActivity;
import sk.drareto.globalfinance.activity.LoginScreenActivity;
import sk.drareto.globalfinance.activity.SettingsActivity;

public class BiometryTest extends AppTestBase {

    /**
     * Builds the setup screen from the intent settings started and submits credentials; the answer
     * arrives asynchronously, so callers wait on its effects.
     */
    private Activity setup(Intent i, String login, String password) {
        Activity a = Robolectric.buildActivity(BiometrySetupActivity.class, i).setup().get();
        submitLogin(a, login, password);
        return a;
    }

    @Test
    public void enableThenLogInWithBiometry() {
        logIn("jan.novak", "Heslo123");
        // Clears the toast left by the login so that the later wait on the latest toast sees only
        // new ones.
        ShadowToast.reset();
        String token = PreferenceManager.getDefaultSharedPreferences(app).getString("token", null);
        SharedPreferences bio = app.getSharedPreferences("biometry", 0);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CompoundButton sw = settings.findViewById(R.id.a_settings_security_biometry_switch);
        assertTrue(sw.isEnabled());

        sw.performClick();
        Intent started = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(BiometrySetupActivity.class.getName(), started.getComponent().getClassName());
        // Credentials of a different user are refused: an invalid-login toast, the screen stays
        // open and nothing is stored.
        Activity other = setup(started, "eva.horvathova", "Jar2024!");
        assertTrue(waitUntil(() -> ShadowToast.getLatestToast() != null));
        assertEquals(app.getString(R.string.login_invalid_message), ShadowToast.getTextOfLatestToast());
        assertFalse(other.isFinishing());
        assertFalse(bio.getBoolean("enabled", false));

        // The logged-in user's own credentials finish the screen with RESULT_OK and copy the
        // session token into the biometry store.
        Activity own = setup(started, "jan.novak", "Heslo123");
        assertTrue(waitUntil(own::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(own).getResultCode());
        assertTrue(bio.getBoolean("enabled", false));
        assertEquals(token, bio.getString("token", null));
        shadowOf(settings).receiveResult(started, Activity.RESULT_OK, null);
        assertTrue(sw.isChecked());

        // Clearing the session forces the next login to come from the biometry token; clearing
        // started activities lets nextStarted() see only what that login opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        shadowOf(app).clearNextStartedActivities();
        Activity login = Robolectric.buildActivity(LoginScreenActivity.class).setup().get();
        View button = login.findViewById(R.id.biometry_login);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertTrue(waitUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals(DefaultTabActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Vitajte, Ján Novák", ShadowToast.getTextOfLatestToast());
        // The user info request carries the copied token as a Bearer header, so the login used it
        // rather than a password.
        assertEquals("Bearer " + token, backend.requests("user/info").get(0).headers().get("authorization"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(1, prefs.getInt("is_logged", 0));
        assertEquals(token, prefs.getString("token", null));
        assertTrue(prefs.getString("User", "").contains("GF-100101"));

        // With a token the backend rejects, authentication ends in a session-expired toast and no
        // screen is started.
        bio.edit().putString("token", "expired-token-0001").commit();
        button.performClick();
        assertTrue(waitUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(waitUntil(() -> "Platnosť prihlásenia vypršala, prihláste sa znova.".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Switching off clears both the flag and the token at once, without starting any screen.
        sw.performClick();
        assertFalse(bio.getBoolean("enabled", true));
        assertNull(bio.getString("token", null));
        // Switching on again starts setup, and a cancelled result leaves the switch unchecked.
        sw.performClick();
        Intent again = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(again, Activity.RESULT_CANCELED, null);
        assertFalse(sw.isChecked());

        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        // A fresh settings screen reads the device capability, which now reports no biometrics, so
        // the switch is disabled.
        CompoundButton none = Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .findViewById(R.id.a_settings_security_biometry_switch);
        assertFalse(none.isEnabled());
    }
}
