/*
 * Runs the last setup step. The user picks a username and password, the new credentials are sent,
 * and on success the app logs in with them through the regular API. A successful login calls
 * proceed, which ends the flow because this is the final step. The progress dialog stays up across
 * both requests: the init callback leaves it showing on success, and the login callback closes it
 * once the login response has been handled.
 */
package sk.drareto.globalfinance.activity.firstlogin;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sk.drareto.commons.compat.KamoskesqueApiException;
import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.classes.UserLoginCallback;
import sk.drareto.globalfinance.classes.api.IApiMethods;
import sk.drareto.globalfinance.classes.api.ServiceGenerator;
import sk.drareto.globalfinance.classes.objects.AuthResponse;
import sk.drareto.globalfinance.classes.objects.GeneralResponse;
import sk.drareto.globalfinance.classes.views.DecoratedTextField;

public class PwdChangeFragment extends FirstLoginStepFragment {

    private ProgressDialog loadingDialog;
    private DecoratedTextField username, password, rep_password;

    public PwdChangeFragment(Runnable finishCallback, FirstLoginApiMethods api) {
        super(R.layout.activity_firstlogin_fragment_pwdchange, finishCallback, api);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        loadingDialog = new ProgressDialog(root.getContext());
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(getString(R.string.firstlogin_step_pwdchange_submit_loading));
        username = root.findViewById(R.id.a_firstlogin_fragment_pwdchange_username);
        password = root.findViewById(R.id.a_firstlogin_fragment_pwdchange_password);
        rep_password = root.findViewById(R.id.a_firstlogin_fragment_pwdchange_repeatpassword);
        // Masks the typed characters in both password fields.
        password.getEditableField().setTransformationMethod(PasswordTransformationMethod.getInstance());
        rep_password.getEditableField().setTransformationMethod(PasswordTransformationMethod.getInstance());

        root.findViewById(R.id.a_firstlogin_fragment_pwdchange_confirm).setOnClickListener(this::onSubmit);
        return root;
    }

    private void onSubmit(View v) {
        Context ctx = getContext();
        final String selected = password.getText().toString();
        // The password must match its repetition; on a mismatch only a toast is shown and no
        // request is sent. Two equal empty fields pass this check.
        if (! selected.equals(rep_password.getText().toString())) {
            Toast.makeText(getContext(), ctx.getString(R.string.firstlogin_step_pwdchange_error_mismatch),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        loadingDialog.show();
        final String user = username.getText().toString();
        // After the password is set, log in with the new credentials
        api.initPassword(user, selected).enqueue(new PasswordInitCallback(loadingDialog, () ->
                ServiceGenerator.FACTORY_COMPAT.createClient(ctx, "")
                        .create(IApiMethods.class).authUserComplex(user, selected)
                        .enqueue(new PostPwdChangeLoginCallback(loadingDialog, this::proceed))));
    }

    /**
     * Static, holding only the dialog and the follow-up action; it runs that action only on a
     * successful status.
     */
    private static class PasswordInitCallback implements Callback<GeneralResponse> {

        public final Dialog loading;
        public final Runnable finishcallback;

        public PasswordInitCallback(Dialog loading, Runnable finishcallback) {
            this.loading = loading;
            this.finishcallback = finishcallback;
        }

        @Override
        public void onResponse(Call<GeneralResponse> call, Response<GeneralResponse> response) {
            if (! response.isSuccessful()) {
                // An error status becomes an exception and takes the failure path.
                onFailure(call, KamoskesqueApiException.fromError(response, GeneralResponse.class));
                return;
            }
            // The dialog is not hidden here, since the login that follows keeps using it.
            finishcallback.run();
        }

        @Override
        public void onFailure(Call<GeneralResponse> call, Throwable t) {
            // Only API exceptions show a toast with their message; other errors, such as network
            // failures, are only logged.
            if (t instanceof KamoskesqueApiException)
                Toast.makeText(loading.getContext(), t.getMessage(), Toast.LENGTH_SHORT).show();
            Log.e("GF", "Password change failed", t);
            // Hidden, not dismissed, so a retry can show it again.
            loading.hide();
        }

    }

    /**
     * Extends the shared login callback; its success and first-login hooks decide what follows the
     * post-change login.
     */
    private static class PostPwdChangeLoginCallback extends UserLoginCallback {

        public final Runnable finishcallback;
        public final ProgressDialog loading;

        public PostPwdChangeLoginCallback(ProgressDialog loading, Runnable finishcallback) {
            super(loading.getContext());
            this.finishcallback = finishcallback;
            this.loading = loading;
        }

        @Override
        public void onLoginSuccessful() { finishcallback.run(); }

        @Override
        public void onFirstLogin(AuthResponse.FirstLoginCaseException exception) {
            // Handles the first-login case reported by the base class; here it only shows an error
            // toast.
            Toast.makeText(ctx, ctx.getString(R.string.firstlogin_step_pwdchange_error_flc), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
            super.onResponse(call, response);
            // Closes the dialog after the base class has handled the response; the check skips a
            // dialog that is already closed.
            if (loading.isShowing()) loading.dismiss();
        }

        @Override
        public void onFailure(Call<AuthResponse> call, Throwable t) {
            // Same toast rule as the init callback: only API exceptions show their message.
            if (t instanceof KamoskesqueApiException)
                Toast.makeText(ctx, t.getMessage(), Toast.LENGTH_SHORT).show();
            Log.e("GF", "Post-pwd change login failed", t);
            loading.hide();
        }

    }

}
