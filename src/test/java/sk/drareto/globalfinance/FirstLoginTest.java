/*
 * Walks the first-login flow. A password login for an account in first-login state starts
 * FirstLoginActivity with a temporary token, and the activity shows one fragment per
 * AccountSetupStep: SMS code, then conditions, then username and password, each advancing after
 * its request succeeds and ending at DefaultTabActivity. Further tests check how AuthResponse
 * chooses between a user and a FirstLoginCaseException, that the final step starts the main screen
 * once, and that each step's fragment survives activity recreation.
 */
package sk.drareto.globalfinance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.NoSuchElementException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import sk.drareto.globalfinance.activity.DefaultTabActivity;
import sk.drareto.globalfinance.activity.LoginScreenActivity;
import sk.drareto.globalfinance.activity.firstlogin.AccountSetupStep;
import sk.drareto.globalfinance.activity.firstlogin.FirstLoginActivity;
import sk.drareto.globalfinance.activity.firstlogin.FirstLoginStepFragment;
import sk.drareto.globalfinance.classes.objects.AuthResponse;
import sk.drareto.globalfinance.classes.views.DecoratedTextField;

public class FirstLoginTest extends AppTestBase {

    /**
     * DecoratedTextField wraps an editable field, so text goes to getEditableField() rather than
     * the view itself.
     */
    private static void type(Activity a, int id, String s) { ((DecoratedTextField) a.findViewById(id)).getEditableField().setText(s); }

    /**
     * Waits for the toast because these messages appear after a network answer posted to the main
     * looper.
     */
    private boolean toast(String s) { return waitUntil(() -> s.equals(ShadowToast.getTextOfLatestToast())); }

    @Test
    public void firstLoginFromSmsCodeToMainScreen() {
        Activity login = Robolectric.buildActivity(LoginScreenActivity.class).setup().get();
        submitLogin(login, "novy.klient", "Start123");
        Intent i = nextStarted();
        // The temporary token from the login screen, which the step requests must send.
        String token = i.getStringExtra(FirstLoginActivity.INTENT_EXTRA_APITOKEN);
        Activity a = Robolectric.buildActivity(FirstLoginActivity.class, i).setup().get();
        assertEquals(app.getString(R.string.firstlogin_step_smscode), text(a, R.id.ab_title));

        type(a, R.id.a_firstlogin_fragment_smscode_field, "111111");
        a.findViewById(R.id.a_firstlogin_fragment_smscode_confirm).performClick();
        // The server's error text for the wrong code is shown after a prefix.
        assertTrue(toast("Chyba: Nesprávny SMS kód."));
        // The SMS request authenticates with the temporary token in the tempauthorization header;
        // getOrDefault makes a missing authorization header pass as empty.
        assertEquals(token, backend.requests("user/enter_sms_code").get(0).headers().get("tempauthorization"));
        assertEquals("", backend.requests("user/enter_sms_code").get(0).headers().getOrDefault("authorization", ""));

        type(a, R.id.a_firstlogin_fragment_smscode_field, "482917");
        a.findViewById(R.id.a_firstlogin_fragment_smscode_confirm).performClick();
        // The null check comes first because the conditions view exists only after the fragment is
        // swapped in, and the provider details load after that.
        assertTrue(waitUntil(() -> a.findViewById(R.id.a_firstlogin_fragment_conditions_provider_name) != null
                && text(a, R.id.a_firstlogin_fragment_conditions_provider_name).contains("Baláž")));
        assertEquals(app.getString(R.string.firstlogin_step_conditions), text(a, R.id.ab_title));
        assertTrue(text(a, R.id.a_firstlogin_fragment_conditions_document).startsWith("Podmienky používania klientskej zóny"));
        assertEquals("Meno: Mgr. Tomáš Baláž", text(a, R.id.a_firstlogin_fragment_conditions_provider_name));
        assertEquals("Osobné číslo: OZ-0312", text(a, R.id.a_firstlogin_fragment_conditions_provider_number));
        assertEquals("Telefón: +421 915 777 888", text(a, R.id.a_firstlogin_fragment_conditions_provider_phone));
        assertEquals("E-mail: tomas.balaz@example.sk", text(a, R.id.a_firstlogin_fragment_conditions_provider_email));

        a.findViewById(R.id.a_firstlogin_fragment_conditions_confirm).performClick();
        assertTrue(waitUntil(() -> a.findViewById(R.id.a_firstlogin_fragment_pwdchange_confirm) != null));
        assertEquals(app.getString(R.string.firstlogin_step_pwdinit), text(a, R.id.ab_title));

        type(a, R.id.a_firstlogin_fragment_pwdchange_username, "martin.s");
        type(a, R.id.a_firstlogin_fragment_pwdchange_password, "Nove1234");
        type(a, R.id.a_firstlogin_fragment_pwdchange_repeatpassword, "Nove12345");
        a.findViewById(R.id.a_firstlogin_fragment_pwdchange_confirm).performClick();
        // The mismatch is caught locally: the toast is there at once and no first_change request
        // was sent.
        assertEquals(app.getString(R.string.firstlogin_step_pwdchange_error_mismatch), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.requests("user/first_change").isEmpty());

        type(a, R.id.a_firstlogin_fragment_pwdchange_password, "abc");
        type(a, R.id.a_firstlogin_fragment_pwdchange_repeatpassword, "abc");
        a.findViewById(R.id.a_firstlogin_fragment_pwdchange_confirm).performClick();
        // This message is awaited rather than read at once, since it arrives after an asynchronous
        // step.
        assertTrue(toast("Zadajte prihlasovacie meno a heslo s aspoň 6 znakmi."));

        type(a, R.id.a_firstlogin_fragment_pwdchange_password, "Nove1234");
        type(a, R.id.a_firstlogin_fragment_pwdchange_repeatpassword, "Nove1234");
        a.findViewById(R.id.a_firstlogin_fragment_pwdchange_confirm).performClick();
        // Success opens the main screen, finishes the flow, greets the new user by name and marks
        // the session as logged in.
        assertEquals(DefaultTabActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertEquals("Vitajte, Martin Sloboda", ShadowToast.getTextOfLatestToast());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("is_logged", 0));
        // The new username and password now work for an ordinary login.
        logIn("martin.s", "Nove1234");
    }

    @Test
    public void authResponseDecidesFirstLogin() throws Exception {
        Gson gson = new Gson();
        // Gson's fromJson reads leniently, so unquoted keys and single quotes parse. With
        // FirstLogin true, getUser() throws a FirstLoginCaseException carrying the token and the
        // step mapped from ClientStatus.
        AuthResponse first = gson.fromJson("{result:true,token:'tmp-1',data:{FirstLogin:true,ClientStatus:'accept_condition'}}", AuthResponse.class);
        try {
            first.getUser();
            fail();
        } catch (AuthResponse.FirstLoginCaseException e) {
            assertEquals("tmp-1", e.getAccountSetupToken());
            assertEquals(AccountSetupStep.CONDITIONS, e.getStep());
        }
        AuthResponse noToken = gson.fromJson("{result:true,data:{FirstLogin:true,ClientStatus:'accept_condition'}}", AuthResponse.class);
        // Without a token the first-login case ends in a NullPointerException instead.
        assertThrows(NullPointerException.class, noToken::getUser);
        AuthResponse user = gson.fromJson("{result:true,token:'t-9',data:{FirstLogin:false,ClientID:'GF-1'}}", AuthResponse.class);
        // With FirstLogin false, getUser() returns the user with the response token.
        assertEquals("t-9", user.getUser().token);
        assertThrows(NoSuchElementException.class, () -> AccountSetupStep.byKey("unknown_step"));
    }

    @Test
    public void lastStepFinishesOnce() {
        // The test starts directly at SETUP_ACCOUNT, where proceeding leaves the flow for the main
        // screen.
        Intent i = new Intent(app, FirstLoginActivity.class)
                .putExtra(FirstLoginActivity.INTENT_EXTRA_APITOKEN, "tmp-x")
                .putExtra(FirstLoginActivity.INTENT_EXTRA_STEP, AccountSetupStep.SETUP_ACCOUNT);
        FirstLoginActivity a = Robolectric.buildActivity(FirstLoginActivity.class, i).setup().get();
        FirstLoginStepFragment last = (FirstLoginStepFragment) a.getSupportFragmentManager()
                .findFragmentById(R.id.a_firstlogin_fragment_container);
        // Proceeding twice records a single DefaultTabActivity start; the second read of started
        // activities is null.
        last.proceed();
        last.proceed();
        assertEquals(DefaultTabActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(a.isFinishing());
    }

    @Test
    public void everyStepSurvivesRecreation() {
        // recreate() destroys and rebuilds each step's activity from saved state, and the
        // container must still hold a fragment with a view; the step name labels the failing case.
        for (AccountSetupStep step : AccountSetupStep.values()) {
            Intent i = new Intent(app, FirstLoginActivity.class)
                    .putExtra(FirstLoginActivity.INTENT_EXTRA_APITOKEN, "tmp-x")
                    .putExtra(FirstLoginActivity.INTENT_EXTRA_STEP, step);
            FirstLoginActivity a = Robolectric.buildActivity(FirstLoginActivity.class, i).setup().recreate().get();
            assertNotNull(step.name(), a.getSupportFragmentManager().findFragmentById(R.id.a_firstlogin_fragment_container).getView());
        }
    }
}
