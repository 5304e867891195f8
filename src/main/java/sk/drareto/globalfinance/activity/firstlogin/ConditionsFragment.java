/*
 * Shows the conditions step. On view creation it fetches the conditions text and the user's
 * details from the server and fills the views; the confirm button sends the acceptance. One
 * indeterminate, non-cancelable progress dialog serves both requests, with its message switched
 * per request, and failures hide it so it can be shown again. A successful acceptance dismisses it
 * and calls proceed, handing control back to the orchestrator.
 */
package sk.drareto.globalfinance.activity.firstlogin;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sk.drareto.commons.compat.KamoskesqueApiException;
import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.classes.objects.ConditionsResponseObject;
import sk.drareto.globalfinance.classes.objects.GeneralResponse;
import sk.drareto.globalfinance.classes.objects.UserObject;

public class ConditionsFragment extends FirstLoginStepFragment {

    /**
     * Created anew in every onCreateView and shared by both callbacks.
     */
    private ProgressDialog loadingDialog;

    public ConditionsFragment(Runnable finishCallback, FirstLoginApiMethods api) {
        super(R.layout.activity_firstlogin_fragment_conditions, finishCallback, api);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        loadingDialog = new ProgressDialog(root.getContext());
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCancelable(false);

        Button send = root.findViewById(R.id.a_firstlogin_fragment_conditions_confirm);
        TextView document = root.findViewById(R.id.a_firstlogin_fragment_conditions_document);
        TextView name = root.findViewById(R.id.a_firstlogin_fragment_conditions_provider_name);
        TextView number = root.findViewById(R.id.a_firstlogin_fragment_conditions_provider_number);
        TextView phone = root.findViewById(R.id.a_firstlogin_fragment_conditions_provider_phone);
        TextView email = root.findViewById(R.id.a_firstlogin_fragment_conditions_provider_email);

        send.setOnClickListener(this::onSubmit);
        loadingDialog.setMessage(getString(R.string.firstlogin_step_conditions_retrieve_loading));
        // Shown before the request so the user can't act until the conditions arrive; each new
        // view fetches them again.
        loadingDialog.show();
        api.getConditions().enqueue(new ConditionsReceivedCallback(loadingDialog,
                document, name, number, email, phone));
        return root;
    }

    @Override
    public void onDestroyView() {
        // Dismissed along with the view so the dialog doesn't outlive the window it belongs to.
        loadingDialog.dismiss();
        super.onDestroyView();
    }

    private void onSubmit(View v) {
        loadingDialog.setMessage(getString(R.string.firstlogin_step_conditions_submit_loading));
        loadingDialog.show();
        // Reuses the same dialog with the submit message; it stays up until the acceptance
        // succeeds or fails.
        api.acceptConditions().enqueue(new ConditionsAcceptedCallback(loadingDialog));
    }

    /**
     * Static, holding only the dialog and the target views rather than the fragment; it fills
     * those views from the response.
     */
    private static class ConditionsReceivedCallback implements Callback<ConditionsResponseObject> {
        public final Dialog loading;
        public final TextView destination, name, number, email, phone;

        public ConditionsReceivedCallback(Dialog loading, TextView destination, TextView name,
                                          TextView number, TextView email, TextView phone) {
            this.destination = destination;
            this.number = number;
            this.loading = loading;
            this.email = email;
            this.phone = phone;
            this.name = name;
        }

        @Override
        public void onResponse(Call<ConditionsResponseObject> call,
                               Response<ConditionsResponseObject> response) {
            // An unsuccessful HTTP status is turned into an exception and passed to onFailure, so
            // every error takes the same toast-and-hide path.
            if (! response.isSuccessful()) {
                onFailure(call, KamoskesqueApiException.fromError(response,
                        ConditionsResponseObject.class));
                return;
            }
            ConditionsResponseObject responseObject = response.body();
            // A successful status with no body is treated as a failure too.
            if (responseObject == null) {
                onFailure(call, new NullPointerException());
                return;
            }
            destination.setText(responseObject.getConditionsHTML());
            UserObject user = responseObject.getUserData();
            // The dialog's context supplies the resources for the four format strings, each filled
            // with one user field.
            Resources r = loading.getContext().getResources();
            name.setText(r.getString(R.string.firstlogin_step_conditions_details_name_format,
                    user.BP_FullName));
            number.setText(r.getString(R.string.firstlogin_step_conditions_details_number_format,
                    user.BP_PersonalNumber));
            email.setText(r.getString(R.string.firstlogin_step_conditions_details_email_format,
                    user.BP_Email));
            phone.setText(r.getString(R.string.firstlogin_step_conditions_details_phone_format,
                    user.BP_Phone));
            // Uses hide rather than dismiss, since onSubmit shows the same dialog again.
            loading.hide();
        }

        @Override
        public void onFailure(Call<ConditionsResponseObject> call, Throwable t) {
            Context ctx = loading.getContext();
            // getUserErrorMessage is given the throwable, a generic error string and the retrieve
            // error string to build the toast text.
            Toast.makeText(ctx, KamoskesqueApiException.getUserErrorMessage(ctx, t, R.string.firstlogin_generic_error,
                    R.string.firstlogin_step_conditions_retrieve_error), Toast.LENGTH_SHORT).show();
            Log.e("GF", "Sending condition accept request at server failed", t);
            loading.hide();
        }

    }

    /**
     * Inner rather than static, because a success must call the fragment's proceed.
     */
    private class ConditionsAcceptedCallback implements Callback<GeneralResponse> {
        public final Dialog loading;

        public ConditionsAcceptedCallback(Dialog loading) { this.loading = loading; }

        @Override
        public void onResponse(Call<GeneralResponse> call, Response<GeneralResponse> response) {
            if (! response.isSuccessful()) {
                onFailure(call, KamoskesqueApiException.fromError(response, GeneralResponse.class));
                return;
            }
            Log.i("GF", "SMS code verification succeeded.");
            // Dismissed before proceed, since proceeding makes the orchestrator replace this
            // fragment.
            loading.dismiss();
            proceed();
        }

        @Override
        public void onFailure(Call<GeneralResponse> call, Throwable t) {
            Context ctx = loading.getContext();
            Toast.makeText(ctx, KamoskesqueApiException.getUserErrorMessage(ctx, t, R.string.firstlogin_generic_error,
                    R.string.firstlogin_step_conditions_submit_error), Toast.LENGTH_SHORT).show();
            Log.e("GF", "Sending condition accept request at server failed", t);
            // Hidden, not dismissed, so the user can retry with the same dialog.
            loading.hide();
        }

    }

}
