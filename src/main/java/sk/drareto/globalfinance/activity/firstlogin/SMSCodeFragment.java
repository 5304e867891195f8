/*
 * Handles the SMS code step: the confirm button sends the typed code for verification behind a
 * non-cancelable progress dialog. A success dismisses the dialog and proceeds, first hiding the
 * soft keyboard so it doesn't stay open over the next step. A failure shows a toast and hides the
 * dialog so the user can try again.
 */
package sk.drareto.globalfinance.activity.firstlogin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sk.drareto.commons.compat.KamoskesqueApiException;
import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.classes.objects.GeneralResponse;
import sk.drareto.globalfinance.classes.views.DecoratedTextField;

public class SMSCodeFragment extends FirstLoginStepFragment {

    private ProgressDialog dialog;
    private DecoratedTextField smscode;

    public SMSCodeFragment(Runnable finishCallback, FirstLoginApiMethods api) {
        super(R.layout.activity_firstlogin_fragment_smscode, finishCallback, api);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        dialog = new ProgressDialog(root.getContext());
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.firstlogin_step_smscode_submit_loading));
        smscode = root.findViewById(R.id.a_firstlogin_fragment_smscode_field);
        root.findViewById(R.id.a_firstlogin_fragment_smscode_confirm).setOnClickListener(this::onSubmit);
        return root;
    }

    @Override
    public void proceed() {
        Activity activity = getActivity();
        View view = activity.getCurrentFocus();
        // Hiding the keyboard needs a focused view's window token; without one, the step advances
        // directly.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        super.proceed();
    }

    private void onSubmit(View v) {
        dialog.show();
        // The code is sent exactly as typed, with no local check, so an empty field still reaches
        // the server.
        api.verifySMSCode(smscode.getText().toString()).enqueue(new SMSResponseCallback());
    }

    /**
     * Inner class, so it can use the fragment's dialog and proceed.
     */
    private class SMSResponseCallback implements Callback<GeneralResponse> {

        @Override
        public void onResponse(Call<GeneralResponse> call, Response<GeneralResponse> response) {
            if (response.isSuccessful()) {
                Log.i("GF", "SMS code verification succeeded.");
                dialog.dismiss();
                proceed();
            } else onFailure(call, KamoskesqueApiException.fromError(response, GeneralResponse.class));
        }

        @Override
        public void onFailure(Call<GeneralResponse> call, Throwable t) {
            Context ctx = dialog.getContext();
            // getUserErrorMessage is given the throwable, a generic error string and the step's
            // submit error string to build the toast text.
            Toast.makeText(ctx, KamoskesqueApiException.getUserErrorMessage(ctx, t, R.string.firstlogin_generic_error,
                    R.string.firstlogin_step_smscode_submit_error), Toast.LENGTH_SHORT).show();
            Log.e("GF", "SMS Code verification failed.", t);
            // Uses hide rather than dismiss, which keeps the dialog for the next submit.
            dialog.hide();
        }

    }

}
