/*
 * Runs the login screen, which signs a user in either with a typed login and password or with a
 * biometric prompt backed by a token stored earlier. A password submit sends one auth request and
 * hands the reply to a callback that closes the progress dialog and opens the main tabs or the
 * first-login setup. A biometric success reads the token from the "biometry" preferences and
 * fetches the user's profile with it. On a good reply the profile, token and logged-in flag are
 * saved to the default preferences before the main tabs open.
 */
package sk.drareto.globalfinance.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.biometric.BiometricPrompt;

import com.google.gson.Gson;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sk.drareto.commons.compat.KamoskesqueApiException;
import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.activity.firstlogin.FirstLoginActivity;
import sk.drareto.globalfinance.classes.UserLoginCallback;
import sk.drareto.globalfinance.classes.api.IApiMethods;
import sk.drareto.globalfinance.classes.api.ServiceGenerator;
import sk.drareto.globalfinance.classes.objects.AuthResponse;
import sk.drareto.globalfinance.classes.objects.UserObject;
import sk.drareto.globalfinance.classes.objects.UserObjectResponse;

/**
 * Aktivita na prihlasenie sa do aplikacie vypytanim postmilo udajov <strong>@{@link #onSubmitClick(View)}</strong>
 *
 */

public class LoginScreenActivity extends BaseActivity {

	private EditText loginInput;
	private EditText passwordInput;
	private ScrollView scrollView;
	/** Runs the biometric prompt's callbacks; one for the screen, shut down with it. */
	private final ExecutorService service = Executors.newSingleThreadExecutor();

	@Override
	public void onCreate(Bundle savedInstanceState){



		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		loginInput = findViewById(R.id.login_input);
		passwordInput = findViewById(R.id.login_password);
		scrollView = findViewById(R.id.scrollView);

		TextView title = findViewById(R.id.ab_title);
		View backbutton = findViewById(R.id.nav_back);
		View loginButton = findViewById(R.id.login_button);
		View forgotPasswordButton = findViewById(R.id.forgot_password_button);
		View biometryButton = findViewById(R.id.biometry_login);

		title.setText(getString(R.string.login_title));
		backbutton.setOnClickListener(this::onBackPressed);
		loginButton.setOnClickListener(this::onSubmitClick);
		forgotPasswordButton.setOnClickListener(this::onLostPasswordClick);
		biometryButton.setOnClickListener(this::displayBiometryPrompt);
		loginInput.setOnFocusChangeListener(this::scrollOnFocus);
		loginInput.setOnClickListener(this::scrollOnClick);
		passwordInput.setOnFocusChangeListener(this::scrollOnFocus);
		passwordInput.setOnClickListener(this::scrollOnClick);

		// Nastavenie visibility podla stavu
		biometryButton.setVisibility(this.isBiometryEnabled() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onDestroy() {
		service.shutdown();
		super.onDestroy();
	}



	/**
	 * Reads the "enabled" flag from the private "biometry" preferences and defaults to false, so a
	 * device that never set it up gets no biometric button.
	 */
	public boolean isBiometryEnabled(){
		return this.getSharedPreferences("biometry", Context.MODE_PRIVATE)
				.getBoolean("enabled", false);
	}


	/**
	 * Builds and shows the biometric prompt; its callbacks run on the single-thread service, not
	 * on the UI thread.
	 */
	private void displayBiometryPrompt(View v){

		BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {


			@Override
			public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
				Context ctx = LoginScreenActivity.this;
				String token = ctx.getSharedPreferences("biometry", Context.MODE_PRIVATE)
						.getString("token", null);
				// The flag and the token live in the same preferences but are read separately, so
				// an enabled flag with no stored token fails loudly here rather than sending a
				// request without a token.
				if(token == null){
					throw new IllegalStateException("onBiometryLoginRequest called with invalid token!");
				}

				// The client is built with the stored token, so getUserInfo both checks that the
				// token still works and fetches the profile to save.
				ServiceGenerator.FACTORY_COMPAT.createClient(ctx, token).create(IApiMethods.class)
						.getUserInfo().enqueue(new BiometryUserInfoRetrievalCallback(LoginScreenActivity.this, token));
			}
		};
		BiometricPrompt.PromptInfo.Builder infoBuilder = new BiometricPrompt.PromptInfo.Builder();

		infoBuilder.setTitle(getText(R.string.biometryprompt_title));
		// A negative button text must be set, since the biometric library rejects PromptInfo
		// without one when device credentials are not allowed.
		infoBuilder.setNegativeButtonText(getText(R.string.biometryprompt_btn_negative));

		BiometricPrompt.PromptInfo info = infoBuilder.build();

		BiometricPrompt prompt = new BiometricPrompt(this, service, callback);

		prompt.authenticate(info);

	}

	/**
	 * Handles the profile reply after a biometric login and, on success, turns it into a stored
	 * session.
	 */
	private static class BiometryUserInfoRetrievalCallback implements Callback<UserObjectResponse> {

		private final String biometrySavedToken;
		private final Context ctx;

		public BiometryUserInfoRetrievalCallback(Context ctx, String biometrySavedToken) {
			this.biometrySavedToken = biometrySavedToken;
			this.ctx = ctx;
		}

		@Override
		public void onResponse(Call<UserObjectResponse> call, Response<UserObjectResponse> response) {

			if(!response.isSuccessful()){
				// An HTTP error is turned into an API exception and sent through onFailure, so all
				// failures are reported in one place.
				onFailure(call, KamoskesqueApiException.fromError(response, UserObjectResponse.class));
				return;
			}

			UserObjectResponse resp = response.body();
			// A body without data is treated as a failure too, since there would be no user to
			// store.
			if(resp == null || resp.data == null){
				onFailure(call, new NullPointerException("Response is null!"));
				return;
			}

			UserObject user = resp.data;
			// The profile reply is given the token used for the request, so the saved user JSON
			// and the separate "token" entry hold the same value.
			user.token = biometrySavedToken;
			String userJson = new Gson().toJson(user);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();

			// Session state is written before the next screen starts; apply stores it in the
			// background but the in-memory preferences already hold the new values.
			editor.putInt("is_logged", 1);
			editor.putString("token", user.token);
			editor.putString("User", userJson);
			editor.apply();

			Intent i = new Intent(ctx, DefaultTabActivity.class);
			ctx.startActivity(i);

			Toast.makeText(ctx,
					ctx.getString(
							R.string.biometryprompt_message_success,
							user.Name, user.Surname), Toast.LENGTH_SHORT)
					.show();

		}

		@Override
		public void onFailure(Call<UserObjectResponse> call, Throwable t) {

			// Only API exceptions carry a message meant for the user; network or null-body
			// failures are only logged.
			if(t instanceof KamoskesqueApiException){
				Toast.makeText(ctx, t.getMessage(), Toast.LENGTH_SHORT).show();
			}

			Log.e("GF", "Failed to retrieve user info", t);
		}
	}

	/**
	 * Password-login callback that also owns the progress dialog shown on submit and takes its
	 * context from that dialog.
	 */
	private static class SpecificUserLoginCallback extends UserLoginCallback {


		private final ProgressDialog dialog;

		public SpecificUserLoginCallback(ProgressDialog dialog) {
			super(dialog.getContext());
			this.dialog = dialog;
		}

		@Override
		public void onLoginSuccessful() {
			Intent i = new Intent(ctx, DefaultTabActivity.class);
			// CLEAR_TOP brings back an existing DefaultTabActivity instance and drops activities
			// above it from the stack rather than stacking a new copy on top.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			ctx.startActivity(i);
		}

		@Override
		public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
			super.onResponse(call, response);

			// The dialog is closed after the base class has handled the reply, and only if it is
			// still showing.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		@Override
		public void onFailure(Call<AuthResponse> call, Throwable t) {
			super.onFailure(call, t);

			dialog.dismiss();
		}

		@Override
		public void onFirstLogin(AuthResponse.FirstLoginCaseException ev) {

			Log.i("GF", "First login case invoked");

			Intent intent = new Intent(ctx, FirstLoginActivity.class);

			// The account-setup token and the step come from the first-login exception and are
			// passed on under FirstLoginActivity's extra keys.
			intent.putExtra("sk.drareto.globalfinance.FirstLoginActivity.api_token", ev.getAccountSetupToken());
			intent.putExtra("sk.drareto.globalfinance.FirstLoginActivity.step", ev.getStep());

			ctx.startActivity(intent);

		}

	}



	private void onSubmitClick(View v){

		String login = loginInput.getText().toString();
		String password = passwordInput.getText().toString();

		// Both fields must be non-empty; text is not trimmed, so a single space counts as input
		// and is sent as is.
		if(login.length() > 0 && password.length() > 0){
			loading.show();

			methods.authUserComplex(login, password).enqueue(new SpecificUserLoginCallback(this.loading));
		}
		else {
			alert(
					getString(R.string.login_bad_message_text),
					getString(R.string.login_bad_message_title));
		}
	}

	private void onLostPasswordClick(View v){
		startActivity(new Intent(this, LostPasswordActivity.class));
	}

	private void onBackPressed(View v){
		onBackPressed();
	}

	/*****************************
	 ** Scrollovacia klavesnica **
	 *****************************/

	private void scrollOnClick(View v){
		// Scrolls to the y offset of the field's bottom edge within its parent, which moves the
		// tapped field toward the top of the visible area.
		scrollView.smoothScrollTo(0, v.getBottom());
	}

	/**
	 * Focus gained by keyboard or code scrolls the same way as a tap; losing focus does nothing.
	 */
	private void scrollOnFocus(View v, boolean hasFocus){
		if(hasFocus) scrollOnClick(v);
	}
}
