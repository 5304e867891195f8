/*
 * Handles the reply to a login request. A successful reply that yields a user has its login flag,
 * token and user JSON saved to the default shared preferences, shows a greeting toast, sends the
 * push token for that user id, and calls onLoginSuccessful. An unsuccessful HTTP reply is turned
 * into a KamoskesqueApiException and passed to onFailure. If getUser throws
 * FirstLoginCaseException, onFirstLogin gets it and nothing is saved.
 */
package sk.drareto.globalfinance.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sk.drareto.commons.compat.KamoskesqueApiException;
import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.classes.objects.AuthResponse;
import sk.drareto.globalfinance.classes.objects.UserObject;

public abstract class UserLoginCallback implements Callback<AuthResponse> {
    protected final Context ctx;

    public UserLoginCallback(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
        // Routing HTTP errors through onFailure makes them share the toast and log path with
        // network failures.
        if (!response.isSuccessful()) {
            onFailure(call, KamoskesqueApiException.fromError(response, AuthResponse.class));
            return;
        }
        AuthResponse authResponse = response.body();
        try {
            UserObject user = authResponse.getUser();
            String userJson = new Gson().toJson(user);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
            editor.putInt("is_logged", 1);
            // The token is stored under its own key, besides the full user JSON;
            // ServiceGenerator.generate reads a "token" preference to build its Bearer header.
            editor.putString("token", user.token);
            editor.putString("User", userJson);
            editor.apply();
            String loginMessage = ctx.getString(R.string.login_succesfull_info, user.Name, user.Surname);
            Toast.makeText(ctx, loginMessage, Toast.LENGTH_SHORT).show();
            Helper.sendTokenToServer(user.dbUserId, FirebaseInstanceId.getInstance().getToken(), ctx);
            onLoginSuccessful();
        }
        catch (AuthResponse.FirstLoginCaseException firstLoginException) {
            onFirstLogin(firstLoginException);
        }
    }

    @Override
    public void onFailure(Call<AuthResponse> call, Throwable t) {
        // Only KamoskesqueApiException messages are shown to the user; any other throwable, such
        // as an I/O error, is only logged.
        if (t instanceof KamoskesqueApiException) {
            Toast.makeText(ctx, t.getMessage(), Toast.LENGTH_SHORT).show();
        }
        Log.e("GF", "User login failed", t);
    }

    public abstract void onFirstLogin(AuthResponse.FirstLoginCaseException firstLoginException);

    public abstract void onLoginSuccessful();
}
