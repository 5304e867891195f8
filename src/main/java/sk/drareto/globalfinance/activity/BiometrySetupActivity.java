/*
 * Reuses the login screen to confirm a user who already holds a session token before biometric
 * sign-in is turned on. Submitting sends the typed credentials to authUserComplex through a client
 * built from the stored token. The forwarder turns the reply into a future that is true only when
 * the server returns that same token. On true, the token and an enabled flag are written to the
 * biometry preferences file and the activity finishes with RESULT_OK; on false, an invalid-login
 * toast is shown and the screen stays open.
 */
package sk.drareto.globalfinance.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sk.drareto.commons.compat.KamoskesqueApiException;
import sk.drareto.commons.concurrent.BasicCompletableFuture;
import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.classes.api.IApiMethods;
import sk.drareto.globalfinance.classes.api.ServiceGenerator;
import sk.drareto.globalfinance.classes.objects.AuthResponse;

/**
 * Biometric setup activity performs login like {@link LoginScreenActivity}, but stores user
 * information related to biometric authentication.
 *
 * This activity finishes with {@link #RESULT_OK} after successful login and setup, or
 * {@link #RESULT_CANCELED}. Keep this in mind when launching.
 */
public class BiometrySetupActivity extends AppCompatActivity {
    /**
     * Name of the preferences file written after a successful setup, with the keys below holding
     * the enabled flag and the verified token.
     */
    public static final String SHAREDPREF_FILE = "biometry";
    public static final String SHAREDPREF_KEY_ENABLED = "enabled";
    public static final String SHAREDPREF_KEY_TOKEN = "token";

    private ProgressDialog loading;

    private EditText username, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        loading = new ProgressDialog(BiometrySetupActivity.this);
        loading.setIndeterminate(true);
        // Not cancelable, so it stays up while verification is pending; every outcome handled by
        // the future dismisses it.
        loading.setCancelable(false);
        loading.setMessage(getString(R.string.biometrysetup_verify_loadingmessage));

        username = findViewById(R.id.login_input);
        password = findViewById(R.id.login_password);

        View submit = findViewById(R.id.login_button);
        View biometry = findViewById(R.id.biometry_login);

        View forgotPass = findViewById(R.id.forgot_password_button);
        View backBtn = findViewById(R.id.nav_back);

        TextView actionBarTitle = findViewById(R.id.ab_title);

        submit.setOnClickListener(this::onSubmit);
        backBtn.setOnClickListener(v -> onBackPressed());

        // The shared login layout's biometric and forgot-password controls are hidden, because
        // this screen only checks credentials.
        biometry.setVisibility(View.GONE);
        forgotPass.setVisibility(View.GONE);

        actionBarTitle.setText(R.string.biometrysetup_title);
    }

    @Override
    public void onBackPressed() {
        // Back navigation always reports RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED, null);

        super.onBackPressed();
    }

    private void onSubmit(View view) {
        loading.show();

        Context context = view.getContext();
        // The token is read from default shared preferences under the key token; if it is missing,
        // an exception is thrown instead of sending the request.
        String token = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("token", null);

        if (token == null) {
            // Token was not present, this should not happen under normal circumstances.
            throw new IllegalStateException("User not logged in");
        }

        String enteredUsername = username.getText().toString();
        String enteredPassword = password.getText().toString();

        AuthVerifyCallbackForwarder forwarder = new AuthVerifyCallbackForwarder(token);
        // Handles three outcomes: a KamoskesqueApiException shows its message as a toast, any
        // other error is only logged, and a boolean result decides between saving the setup and
        // rejecting the credentials.
        forwarder.getVerifyFuture().whenComplete((verified, error) -> {
            if (error instanceof KamoskesqueApiException) {
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
                loading.dismiss();
                return;
            }

            if (error != null) {
                Log.e("GF", "Verifying user failed", error);
                loading.dismiss();
                return;
            }

            // Example: if the stored token is abc and the server returns abc for these
            // credentials, the result is true; credentials for a different user return another
            // token, so the result is false.
            if (verified) {
                SharedPreferences preferences = context.getSharedPreferences(
                    SHAREDPREF_FILE, MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();

                editor.putBoolean(SHAREDPREF_KEY_ENABLED, true);
                editor.putString(SHAREDPREF_KEY_TOKEN, token);
                editor.apply();

                Toast.makeText(context, getString(R.string.biometrysetup_verify_success), Toast.LENGTH_SHORT).show();

                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(context, context.getText(R.string.login_invalid_message), Toast.LENGTH_SHORT).show();
            }

            loading.dismiss();
        });

        // A client built from the stored token sends the typed credentials, and the forwarder
        // receives the reply.
        IApiMethods methods = ServiceGenerator.FACTORY_COMPAT.createClient(context, token)
            .create(IApiMethods.class);
        methods.authUserComplex(enteredUsername, enteredPassword).enqueue(forwarder);
    }

    /**
     * Forwarding class between {@link Callback} and {@link BasicCompletableFuture}.
     *
     * Completes the future with whether the authenticated user's token matches the stored one,
     * or exceptionally on failure. A first login case completes it with {@code false}.
     */
    private static class AuthVerifyCallbackForwarder implements Callback<AuthResponse> {
        /**
         * Completed by onResponse with the result of the token comparison, or exceptionally by
         * onFailure.
         */
        private final BasicCompletableFuture<Boolean> verifyFuture = new BasicCompletableFuture<>();
        private final String token;

        public AuthVerifyCallbackForwarder(String token) {
            this.token = token;
        }

        public BasicCompletableFuture<Boolean> getVerifyFuture() {
            return verifyFuture;
        }

        @Override
        public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
            // Non-2xx replies are converted by KamoskesqueApiException.fromError and routed
            // through onFailure, so the submit handler shows the server's message.
            if (!response.isSuccessful()) {
                onFailure(call, KamoskesqueApiException.fromError(response, AuthResponse.class));
                return;
            }

            AuthResponse auth = response.body();
            if (auth == null) {
                // Should never happen
                onFailure(call, new NullPointerException("Response is null!"));
                return;
            }

            try {
                // getUser throws FirstLoginCaseException for a first-login reply, and that case
                // counts as not verified.
                boolean sameToken = auth.getUser().token.equals(token);
                verifyFuture.complete(sameToken);
            } catch (AuthResponse.FirstLoginCaseException ex) {
                Log.w("GF", "First login case invoked on BiometrySetupActivity. " +
                    "There may be some malicious activity going on.");
                verifyFuture.complete(false);
            }
        }

        @Override
        public void onFailure(Call<AuthResponse> call, Throwable t) {
            verifyFuture.completeExceptionally(t);
        }
    }
}
