/*
 * Lets the user request a password reset by sending the typed username and email in one API call.
 * A success shows a toast, opens the main tabs with CLEAR_TOP and closes this screen. An HTTP
 * error body is decoded with a Retrofit converter so the server's error text can be shown, and a
 * network failure goes to a shared helper.
 */
package sk.drareto.globalfinance.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;

import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.classes.Consts;
import sk.drareto.globalfinance.classes.Helper;
import sk.drareto.globalfinance.classes.api.ServiceGenerator;
import sk.drareto.globalfinance.classes.objects.GeneralResponse;
import sk.drareto.globalfinance.classes.objects.UserObjectResponse;

public class LostPasswordActivity extends BaseActivity {

	private EditText email, username;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_lost_password);

		username = findViewById(R.id.forgot_password_field_username);
		email = findViewById(R.id.forgot_password_field_email);

		TextView title = findViewById(R.id.ab_title);
		View backbutton = findViewById(R.id.nav_back);
		View submitButton = findViewById(R.id.forgot_password_button);

		title.setText(getString(R.string.forgot_password_title));
		setTouchListener(findViewById(R.id.nav_back));
		backbutton.setOnClickListener(v -> onBackPressed());
		submitButton.setOnClickListener(this::onSubmit);

	}

	private void onSubmit(View v) {

		// The loading indicator stays up until one of the two callbacks hides it.
		loading.show();

		// Fields are sent as typed, empty or not; any check is left to the server.
		methods.lostPassword(username.getText().toString(), email.getText().toString())
				.enqueue(new Callback<GeneralResponse>() {
					@Override
					public void onResponse(Call<GeneralResponse> call, Response<GeneralResponse> response) {
						if (response.isSuccessful()) {
							Toast.makeText(LostPasswordActivity.this, "Heslo bolo úspešne obnovené skontrolujte emailovú adresu", Toast.LENGTH_SHORT).show();
							loading.hide();
							Intent i = new Intent(LostPasswordActivity.this, DefaultTabActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
							finish();
						} else {
							// The error body is decoded as a UserObjectResponse with a converter
							// from a freshly generated Retrofit instance, only to read its error
							// field.
							Converter<ResponseBody, UserObjectResponse> cv = ServiceGenerator
									.generate(Consts.API_URL, LostPasswordActivity.this.getApplicationContext())
									.responseBodyConverter(UserObjectResponse.class, new Annotation[0]);
							try {
								UserObjectResponse temp = cv.convert(response.errorBody());

								Log.i("GF", temp.error);
								Toast.makeText(getApplicationContext(),
										temp.error,
										Toast.LENGTH_SHORT)
										.show();
							} catch (IOException e) {
								// An unreadable error body falls back to the generic API error
								// message.
								e.printStackTrace();
								Toast.makeText(getApplicationContext(), R.string.general_api_error, Toast.LENGTH_SHORT).show();
							}
						}
						loading.hide();
					}

					@Override
					public void onFailure(Call<GeneralResponse> call, Throwable t) {
						Helper.retroError(LostPasswordActivity.this.getApplicationContext(), t);
						loading.hide();
					}
				});
	}


}
