/*
 * Splash screen that waits for two asynchronous checks before opening DefaultTabActivity: a
 * version check and, for a previously logged-in user, a re-login with the saved credentials. Each
 * callback sets its flag, isVersionChecked or isUserLogged, and calls startApp only when both are
 * true. The app therefore advances when the later of the two finishes. If the server reports that
 * an update is needed, a non-cancelable dialog sends the user to the store and the version flag is
 * not set. Without a connection only a toast appears and the version check is never made, so the
 * flag stays false.
 */
package sk.drareto.globalfinance.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.classes.Consts;
import sk.drareto.globalfinance.classes.Helper;
import sk.drareto.globalfinance.classes.SharedData;
import sk.drareto.globalfinance.classes.api.CheckAvailable;
import sk.drareto.globalfinance.classes.api.IApiMethods;
import sk.drareto.globalfinance.classes.api.ServiceGenerator;
import sk.drareto.globalfinance.classes.objects.NeedUpdateResponse;
import sk.drareto.globalfinance.classes.objects.SaveObject;
import sk.drareto.globalfinance.classes.objects.UserObject;
import sk.drareto.globalfinance.classes.objects.UserObjectResponse;

public class SplashScreenActivity extends BaseActivity {
    /**
     * Hides the inherited methods field; this activity builds its own client in onCreate.
     */
    public IApiMethods methods;
    String login;
    String password;
    /**
     * Overwritten by the connection check in onCreate.
     */
    Boolean startApplication = true;
    /**
     * Set by every outcome of the needUpdate call except the update-needed case.
     */
    boolean isVersionChecked = false;
    /**
     * Starts false and is set true either right away, when there is no saved login, or by a login
     * callback.
     */
    boolean isUserLogged = false;
    /**
     * Token saved before the re-login starts; every login callback writes it back first.
     */
    String previousToken = "";
    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        methods = ServiceGenerator.generate(Consts.API_URL, getApplicationContext()).create(IApiMethods.class);
        ((TextView)findViewById(R.id.versionView)).setText(getString(R.string.splash_version_format, Calendar.getInstance().get(Calendar.YEAR), "1.2.1"));

        // A stored "is_logged" of 1 marks an earlier login. Any other value skips the re-login.
        if(SharedData.getFromPrefInt(this, "is_logged", 0) == 1){
            UserObject user = getSavedUser();
            if(user.Login != null){
                // kept until a new token is stored: a failed re-login puts it back
                previousToken = SharedData.getFromPrefString(this, "token", "");
                // The stored token is blank while the login request runs and is restored in the
                // callbacks.
                sharedData.setPrefString(getApplicationContext(), "token", "");
                methods = ServiceGenerator.generate(Consts.API_URL, getApplicationContext()).create(IApiMethods.class);
                loginUser(user.Login, user.password);
            } else {
                // Marked as logged with no saved login, so the app starts as soon as the version
                // check finishes.
                isUserLogged = true;
            }
        } else {
            isUserLogged = true;
        }

        // Checked after any login request has already been enqueued, so the re-login is attempted
        // even offline.
        startApplication = connectionAvailable();

        Log.e("startApplication", startApplication.toString());

        if (startApplication){

            new CheckAvailable().check(this);

            // The update check asks the server whether this build must be updated; a true data
            // value means yes.
            methods.needUpdate(41, "android").enqueue(new Callback<NeedUpdateResponse>() {
                @Override
                public void onResponse(Call<NeedUpdateResponse> call, Response<NeedUpdateResponse> response) {
                    // An error code or a transport failure counts as "no update needed", so
                    // startup is not blocked.
                    if(response.isSuccessful()) {
                        if (response.body().data) {
                            final Dialog dialog = new Dialog(SplashScreenActivity.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.dialog_alert);
                            ((TextView) dialog.findViewById(R.id.dialog_alert_title)).setText(getString(R.string.need_update_title));
                            ((TextView) dialog.findViewById(R.id.dialog_alert_text)).setText(getString(R.string.need_update_text));
                            dialog.findViewById(R.id.dialog_alert_button).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String package_name = SplashScreenActivity.this.getPackageName();
                                    try {
                                        // Tries the store app's market URI first and falls back to
                                        // the web store page if no activity handles it. The splash
                                        // then finishes.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name)));

                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + package_name)));
                                    }
                                    SplashScreenActivity.this.finish();
                                }
                            });
                            // Non-cancelable: from this path isVersionChecked is never set, so
                            // startApp is not reached.
                            dialog.setCancelable(false);
                            dialog.show();
                        } else {
                            isVersionChecked = true;
                            if(isVersionChecked && isUserLogged) startApp();
                        }
                    } else {
                        isVersionChecked = true;
                        if(isVersionChecked && isUserLogged) startApp();
                    }
                }

                @Override
                public void onFailure(Call<NeedUpdateResponse> call, Throwable t) {
                    isVersionChecked = true;
                    if(isVersionChecked && isUserLogged) startApp();
                }
            });


        } else {
            Toast.makeText(getApplicationContext(), R.string.no_connection, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * True if either the mobile or the Wi-Fi network reports CONNECTED. Other network types are
     * not consulted.
     */
    private boolean connectionAvailable(){
        ConnectivityManager connectivityManager=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // either network may be absent on the device (e.g. no mobile radio)
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return ((mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED)||(wifiInfo != null && wifiInfo.getState()==NetworkInfo.State.CONNECTED));
    }

    public void startApp(){
        // Waits 1000 ms, then opens the main screen and finishes the splash, so back does not
        // return to it.
        new Handler().postDelayed(new Runnable() { @Override public void run() {

            Intent intent  = new Intent(SplashScreenActivity.this, DefaultTabActivity.class);
            startActivity(intent);
            finish();
        }
        }, 1000);
    }



    @Override
    public void loginUser(String login, String password){

        this.login = login;
        if(this.login == null) {
            isUserLogged = true;
        }
        this.password = password;

        methods.authUser(this.login, this.password).enqueue(new Callback<UserObjectResponse>() {
            @Override
            public void onResponse(Call<UserObjectResponse> call, Response<UserObjectResponse> response) {
                // The previous token is restored before anything else; a successful login then
                // replaces it with the new one.
                sharedData.setPrefString(getApplicationContext(), "token", previousToken);
                if (response.isSuccessful()) {
                    UserObject user = response.body().data;

                    Log.i("GF", "" + user.ClientID);
                    // A reply without a ClientID leaves the saved user unchanged, but startup
                    // still proceeds.
                    if (!Helper.isStringEmpty(user.ClientID)) {
                        // Login and password are copied onto the returned user so the next launch
                        // can log in again. The token is saved both inside the user object and in
                        // preferences.
                        user.Login = SplashScreenActivity.this.login;
                        user.password = SplashScreenActivity.this.password;
                        user.token = response.body().token;
                        SaveObject.saveObject(getApplicationContext(), "User", user);
                        sharedData.setPrefString(getApplicationContext(), "token", response.body().token);
                        isUserLogged = true;
                        if(isVersionChecked && isUserLogged) startApp();

                    } else {
                        isUserLogged = true;
                        if(isVersionChecked && isUserLogged) startApp();
                    }
                } else {
                    isUserLogged = true;
                    if(isVersionChecked && isUserLogged) startApp();
                }

            }

            @Override
            public void onFailure(Call<UserObjectResponse> call, Throwable t) {
                // On a transport failure the old token is put back and startup continues without a
                // fresh login.
                sharedData.setPrefString(getApplicationContext(), "token", previousToken);
                isUserLogged = true;
                if(isVersionChecked && isUserLogged) startApp();
            }
        });
    }
}
