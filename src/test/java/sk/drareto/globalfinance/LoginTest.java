/*
 * Checks the login screen against the backend. An empty name is refused locally with a dialog and
 * no request. Wrong credentials show the server's message in a toast. A first-login account is
 * sent to the setup flow, and a valid login stores the session and registers the push token. Other
 * tests follow the lost-password form through a failed and a successful reset, and show an expired
 * token clearing the session and returning to login.
 */
package sk.drareto.globalfinance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sk.drareto.globalfinance.activity.DefaultTabActivity;
import sk.drareto.globalfinance.activity.LoginScreenActivity;
import sk.drareto.globalfinance.activity.LostPasswordActivity;
import sk.drareto.globalfinance.activity.ProductsActivity;
import sk.drareto.globalfinance.activity.firstlogin.AccountSetupStep;
import sk.drareto.globalfinance.activity.firstlogin.FirstLoginActivity;

public class LoginTest extends AppTestBase {

    @Test
    public void loginStoresSessionOrShowsWhyNot() {
        Activity login = Robolectric.buildActivity(LoginScreenActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        // The empty name is caught before any request is made, so the auth endpoint must have no
        // recorded calls.
        submitLogin(login, "", "Heslo123");
        assertEquals(app.getString(R.string.login_bad_message_text),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_alert_text)).getText().toString());
        assertTrue(backend.requests("user/auth").isEmpty());

        // A failed attempt must leave is_logged at its default 0.
        submitLogin(login, "jan.novak", "zle");
        assertTrue(waitUntil(() -> ShadowToast.getLatestToast() != null));
        assertEquals("Nesprávne prihlasovacie meno alebo heslo.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs.getInt("is_logged", 0));

        // A first-time account opens FirstLoginActivity on its code-confirmation step with a
        // temporary token prefixed tmp-, and is not yet counted as logged in.
        submitLogin(login, "novy.klient", "Start123");
        Intent first = nextStarted();
        assertEquals(FirstLoginActivity.class.getName(), first.getComponent().getClassName());
        assertTrue(first.getStringExtra(FirstLoginActivity.INTENT_EXTRA_APITOKEN).startsWith("tmp-"));
        assertEquals(AccountSetupStep.CONFIRM_CODE, first.getSerializableExtra(FirstLoginActivity.INTENT_EXTRA_STEP));
        assertEquals(0, prefs.getInt("is_logged", 0));

        // Only this attempt sets is_logged to 1 and stores the backend's session token and the
        // user JSON with the client number. save_token is sent afterwards, hence the wait, with
        // the user's id as a form field.
        submitLogin(login, "jan.novak", "Heslo123");
        assertEquals(DefaultTabActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Vitajte, Ján Novák", ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs.getInt("is_logged", 0));
        assertEquals(backend.sessionToken("jan.novak"), prefs.getString("token", null));
        assertTrue(prefs.getString("User", "").contains("GF-100101"));
        assertTrue(waitUntil(() -> !backend.requests("user/save_token").isEmpty()));
        assertEquals("101", backend.requests("user/save_token").get(0).fields().get("idUser"));
    }

    @Test
    public void lostPasswordFromLoginScreen() {
        Activity login = Robolectric.buildActivity(LoginScreenActivity.class).setup().get();
        // The forgot-password button opens LostPasswordActivity, which is then built from that
        // same intent, as the system would.
        login.findViewById(R.id.forgot_password_button).performClick();
        Intent i = nextStarted();
        assertEquals(LostPasswordActivity.class.getName(), i.getComponent().getClassName());
        Activity lost = Robolectric.buildActivity(LostPasswordActivity.class, i).setup().get();
        EditText user = lost.findViewById(R.id.forgot_password_field_username);
        EditText email = lost.findViewById(R.id.forgot_password_field_email);

        // A user name paired with another user's e-mail is refused with the server's message, and
        // the form stays open.
        user.setText("jan.novak");
        email.setText("eva.horvathova@example.sk");
        lost.findViewById(R.id.forgot_password_button).performClick();
        assertTrue(waitUntil(() -> ShadowToast.getLatestToast() != null));
        assertEquals("Používateľ s týmto prihlasovacím menom a e-mailom neexistuje.", ShadowToast.getTextOfLatestToast());
        assertFalse(lost.isFinishing());

        // With the matching e-mail the reset sends exactly one message, returns to the main tabs
        // and finishes the form.
        email.setText("jan.novak@example.sk");
        lost.findViewById(R.id.forgot_password_button).performClick();
        assertEquals(DefaultTabActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Heslo bolo úspešne obnovené skontrolujte emailovú adresu", ShadowToast.getTextOfLatestToast());
        assertEquals(1, backend.outbox.size());
        assertTrue(lost.isFinishing());
    }

    @Test
    public void expiredSessionLogsOutToLoginScreen() {
        logIn("eva.horvathova", "Jar2024!");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The stored token is swapped after login, so the next screen's authenticated request runs
        // with it.
        prefs.edit().putString("token", "expired-token-0001").commit();

        // Building the products screen is enough to trigger the check. The app starts the login
        // screen, clears token and login flag, drops the client data from the stored user and
        // finishes the screen.
        Activity products = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        assertEquals(LoginScreenActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The default of 1 lets this pass only when 0 is actually stored, not when the key was
        // removed.
        assertEquals(0, prefs.getInt("is_logged", 1));
        assertEquals("", prefs.getString("token", null));
        assertFalse(prefs.getString("User", "").contains("ClientID"));
        assertTrue(products.isFinishing());
    }
}
