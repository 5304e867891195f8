/*
 * Base for the app's activities. onCreate builds the API client, a progress dialog and a themed
 * dialog context, and locks the screen to portrait. If an earlier token upload failed, it also
 * fetches the push token and sends it again. Shared preferences carry login state between the
 * methods: checkResponseCode clears the saved user and token on HTTP 401 and returns to the login
 * screen, while onResume logs the saved user in again, but only once a flag set 300 ms after
 * onCreate is true. sendTokenToServer records whether each upload succeeded under the
 * onNewTokenFail flag that onCreate reads.
 */
package sk.drareto.globalfinance.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.classes.Consts;
import sk.drareto.globalfinance.classes.Helper;
import sk.drareto.globalfinance.classes.SharedData;
import sk.drareto.globalfinance.classes.api.IApiMethods;
import sk.drareto.globalfinance.classes.api.ServiceGenerator;
import sk.drareto.globalfinance.classes.objects.GeneralResponse;
import sk.drareto.globalfinance.classes.objects.SaveObject;
import sk.drareto.globalfinance.classes.objects.UserObject;
import sk.drareto.globalfinance.classes.objects.UserObjectResponse;

public class BaseActivity extends AppCompatActivity {

    /**
     * Replaced in loginUser once a new token has been saved, so the client is created again at
     * that point.
     */
    public IApiMethods methods;
    public ProgressDialog loading;

    public ContextThemeWrapper themedContext;
    public SharedData sharedData = new SharedData();

    Gson gson = new Gson();

    /**
     * Credentials of the latest loginUser call, read back by its asynchronous callback.
     */
    String login = "", password = "";
    /**
     * Stays false until 300 ms after onCreate, so an onResume reached within that window skips the
     * re-login.
     */
    boolean afterOnCreate = false;

    public String googlePlayAccountEmail = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        methods = ServiceGenerator.generate(Consts.API_URL, getApplicationContext()).create(IApiMethods.class);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // zmena farby system navigation baru
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorAccent));
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorAccent));
        }

        // Wraps this activity in the Holo light dialog theme without an action bar.
        themedContext = new ContextThemeWrapper(BaseActivity.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);

        loading = new ProgressDialog(BaseActivity.this);
        loading.setIndeterminate(true);
        loading.setCancelable(true);
        loading.setMessage(getString(R.string.loading_data_text));

        // sendTokenToServer sets this flag whenever an upload is rejected or fails, and removes it
        // when an upload succeeds.
        if (getTokenFail()) {
            // Retry sending the token after a previously failed attempt
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            // A failed token fetch leaves the flag set, so the retry runs again on
                            // a later onCreate.
                            if (!task.isSuccessful()) {
                                return;
                            }

                            // Get new Instance ID token
                            String token = task.getResult().getToken();
                            // getSavedUser returns an empty UserObject rather than null when
                            // nothing usable is stored, which is why this call needs no null
                            // check.
                            if (getSavedUser().isIDValid()) {
                                sendTokenToServer(getSavedUser().dbUserId, token, getApplicationContext());
                            }
                            Log.e("firebase_token", task.getResult().getToken());
                        }
                    });
        }


        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                afterOnCreate = true;
            }
        }, 300);
    }

    /**
     * Reads the user stored as JSON under the key User. A missing record, or one with an empty
     * ClientID, yields a new empty UserObject, so callers never receive null.
     */
    public UserObject getSavedUser() {
        UserObject user = gson.fromJson(SaveObject.getObject(BaseActivity.this, "User"), UserObject.class);

        if (user != null) {
            if (!Helper.isStringEmpty(user.ClientID)) {
                return user;
            } else {
                return new UserObject();
            }
        } else {
            return new UserObject();
        }
    }

    protected void setActionBarTitle(String title) {
        ((TextView) findViewById(R.id.ab_title)).setText(title);
    }

    /**
     * Only HTTP 401 has an effect: it overwrites the stored user with an empty one, sets is_logged
     * to 0, clears the token, opens the login screen and finishes this activity. Other codes are
     * ignored.
     */
    protected void checkResponseCode(int responseCode) {
        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            SaveObject.saveObject(getApplicationContext(), "User", new UserObject());
            sharedData.setPrefInt(getApplicationContext(), "is_logged", 0);
            sharedData.setPrefString(getApplicationContext(), "token", "");

            Intent intent = new Intent(BaseActivity.this, LoginScreenActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismissed here so the progress dialog does not stay showing over a paused activity.
        if (loading != null) {
            loading.dismiss();
        }
    }

    public boolean getTokenFail() {
        SharedPreferences prefs = getSharedPreferences("sk.drareto.globalfinance_preferences", MODE_PRIVATE);
        return prefs.getBoolean("onNewTokenFail", false);
    }

    public void alert(String text, String title) {
        final Dialog dialog = new Dialog(BaseActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alert);
        ((TextView) dialog.findViewById(R.id.dialog_alert_title)).setText(title);
        ((TextView) dialog.findViewById(R.id.dialog_alert_text)).setText(text);
        dialog.findViewById(R.id.dialog_alert_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    public void setTouchListener(View rootView) {
        Helper.setTouchListener(rootView);
    }

    public void setHotlineButton(TextView label, ImageView callIcon, ImageView messageIcon) {
        Helper.setHotlineButton(BaseActivity.this, label, callIcon, messageIcon);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 3 is handled, and the account email is filled in only when the first
        // permission was granted.
        if (requestCode == 3) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                googlePlayAccountEmail = Helper.getEmail(this);
            }
        }
    }

    /**
     * Being static, it works from any Context and builds its own API client instead of using an
     * activity's methods field.
     */
    public static void sendTokenToServer(int client_id, String token, Context context) {
        IApiMethods methods = ServiceGenerator.generate(Consts.API_URL, context.getApplicationContext()).create(IApiMethods.class);

        methods.saveToken(client_id, token).enqueue(new Callback<GeneralResponse>() {
            @Override
            public void onResponse(Call<GeneralResponse> call, Response<GeneralResponse> response) {
                // A non-2xx reply is treated like a network failure: it sets onNewTokenFail so the
                // next onCreate retries, while a successful reply removes the flag.
                if (!response.isSuccessful()) {
                    SharedPreferences.Editor editor = context.getSharedPreferences("sk.drareto.globalfinance_preferences", MODE_PRIVATE).edit();
                    editor.putBoolean("onNewTokenFail", true);
                    editor.apply();
                } else {
                    SharedPreferences.Editor editor = context.getSharedPreferences("sk.drareto.globalfinance_preferences", MODE_PRIVATE).edit();
                    editor.remove("onNewTokenFail");
                    editor.apply();
                }
            }

            @Override
            public void onFailure(Call<GeneralResponse> call, Throwable t) {
                SharedPreferences.Editor editor = context.getSharedPreferences("sk.drareto.globalfinance_preferences", MODE_PRIVATE).edit();
                editor.putBoolean("onNewTokenFail", true);
                editor.apply();
            }
        });
    }

    @Override
    public void onResume() {
        // On a resume once the 300 ms have passed, a user marked as logged in (is_logged equal to
        // 1) who has a saved login is authenticated again with the stored password.
        if (afterOnCreate) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            int log_is_logged = SharedData.getFromPrefInt(BaseActivity.this, "is_logged", 0);
            if (log_is_logged == 1) {

                UserObject user = getSavedUser();
                if (user.Login != null) {
                    loginUser(user.Login, user.password);
                }
            }
        }
        super.onResume();
    }

    /**
     * Clears the stored token while the login request is pending, then restores the previous token
     * as soon as any reply or failure arrives. For a successful reply with a non-empty ClientID,
     * it then saves the user with the credentials and the new token, stores that token, and
     * recreates the API client.
     */
    public void loginUser(String l, String p) {

        login = l;

        // A null login does nothing: no token is cleared and no request is sent.
        if (login != null) {
            Log.e("Login", login);

            password = p;

            // kept until a new token is stored: a failed re-login puts it back
            final String previousToken = SharedData.getFromPrefString(getApplicationContext(), "token", "");
            sharedData.setPrefString(getApplicationContext(), "token", "");

            methods.authUser(login, password).enqueue(new Callback<UserObjectResponse>() {
                @Override
                public void onResponse(Call<UserObjectResponse> call, Response<UserObjectResponse> response) {
                    // Restored first for every reply, so a rejected login or an empty ClientID
                    // leaves the earlier token in place; a usable reply overwrites it below.
                    sharedData.setPrefString(getApplicationContext(), "token", previousToken);
                    if (response.isSuccessful()) {
                        UserObject user = response.body().data;
                        Log.i("GF", "" + user.ClientID);

                        if (!Helper.isStringEmpty(user.ClientID)) {
                            user.Login = login;
                            user.password = password;
                            user.token = response.body().token;
                            SaveObject.saveObject(getApplicationContext(), "User", user);

                            sharedData.setPrefString(getApplicationContext(), "token", response.body().token);
                            // Recreated after the new token is saved, so the new client is built
                            // once that token is already stored.
                            methods = ServiceGenerator.generate(Consts.API_URL, getApplicationContext()).create(IApiMethods.class);
                        }
                    }
                }

                @Override
                public void onFailure(Call<UserObjectResponse> call, Throwable t) {
                    sharedData.setPrefString(getApplicationContext(), "token", previousToken);
                }
            });
        }
    }
}
