/*
 * Form for requesting one service, identified by the "id" extra from the launching intent.
 * onCreate prefills the contact fields from the saved user, builds a consent sentence whose middle
 * phrase opens the privacy page in a WebView dialog, and wires the send button. send validates the
 * fields and either shows one error alert or posts the form asynchronously, closing the screen on
 * success. The id field is set in onCreate and read in send, so send relies on onCreate having run
 * first.
 */
package sk.drareto.globalfinance.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.classes.Consts;
import sk.drareto.globalfinance.classes.Helper;
import sk.drareto.globalfinance.classes.objects.GeneralResponse;
import sk.drareto.globalfinance.classes.objects.UserObject;

public class ServiceFormActivity extends BaseActivity {
    /**
     * Service id sent to the API as a string in send. Bundle.getInt yields 0 when the extra is
     * absent.
     */
    public Integer id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_form);

        id = getIntent().getExtras().getInt("id");

        Log.i("GF", "ID is:" + id);

        ((TextView)findViewById(R.id.ab_title)).setText(getString(R.string.ab_title_services));

        setTouchListener(findViewById(R.id.nav_back));
        findViewById(R.id.nav_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        UserObject user = getSavedUser();

        // Fields are prefilled only when the saved user has a non-empty email; otherwise they keep
        // the layout's contents.
        if(!Helper.isStringEmpty(user.Email)){
            ((EditText)findViewById(R.id.name)).setText(user.Name);
            ((EditText)findViewById(R.id.surname)).setText(user.Surname);
            ((EditText)findViewById(R.id.email)).setText(user.Email);
            ((EditText)findViewById(R.id.phone)).setText(user.Phone);
            ((EditText)findViewById(R.id.city)).setText(user.Town);

        }

        TextView voptext = findViewById(R.id.vop_text);
        // Tapping the linked phrase opens the privacy page in a dialog. updateDrawState forces an
        // underline so the phrase looks like a link.
        ClickableSpan ownSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                alertView(Consts.PRIVACY_FORM_URL, "Ochrana osobných údajov");

            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }

        };

        SpannableString spannableResult = new SpannableString("osobných údajov");

        // The span runs from 0 to the phrase length, so every character of the phrase is
        // clickable.
        spannableResult.setSpan(ownSpan, 0,
                spannableResult.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // expandTemplate puts the spanned phrase in place of ^1 and keeps its span. As a result,
        // only that phrase inside the longer sentence reacts to taps.
        voptext.setText(TextUtils.expandTemplate(
                "Súhlasím so spracovaním mojich ^1 a potvrdzujem, že som sa oboznámil so znením súhlasu",
                spannableResult));

        // Without LinkMovementMethod the TextView does not pass taps on to the ClickableSpan.
        voptext.setMovementMethod(LinkMovementMethod.getInstance());

        setTouchListener(findViewById(R.id.send));
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    public void send(){
        String name = ((EditText)findViewById(R.id.name)).getText().toString();
        String surname = ((EditText)findViewById(R.id.surname)).getText().toString();
        String phone = ((EditText)findViewById(R.id.phone)).getText().toString();
        String email = ((EditText)findViewById(R.id.email)).getText().toString();
        String city = ((EditText)findViewById(R.id.city)).getText().toString();
        String note = ((EditText)findViewById(R.id.note)).getText().toString();

        String message = "";

        // checked starts true and any failing check clears it. Each failure overwrites message, so
        // only the last failing check in this order is reported: consent, surname, phone, note,
        // empty email, invalid email. For example, an unticked consent box plus an empty phone
        // shows only the phone message. Name and city are never checked and may be sent empty.
        boolean checked = true;

        boolean vopChecked = ((CheckBox)findViewById(R.id.vop)).isChecked();

        if(!vopChecked){
            checked = false;
            message = getString(R.string.form_vop_error);
        }

        if(Helper.isStringEmpty(surname)){
            checked = false;
            message = getString(R.string.service_form_surname) + " " + getString(R.string.service_required_error_message);
        }

        if(Helper.isStringEmpty(phone)){
            checked = false;
            message = getString(R.string.service_form_phone) + " " + getString(R.string.service_required_error_message);
        }

        if(Helper.isStringEmpty(note)){
            checked = false;
            message = getString(R.string.service_form_note) + " " + getString(R.string.service_required_error_message);
        }

        if(Helper.isStringEmpty(email)){
            checked = false;
            message = getString(R.string.service_form_email) + " " + getString(R.string.service_required_error_message);
        }

        // Runs after the emptiness check whatever that check found, and sets the same message
        // text.
        if(!Helper.isValidEmailAddress(email)){
            checked = false;
            message = getString(R.string.service_form_email) + " " + getString(R.string.service_required_error_message);
        }

        if(!checked){
            alert(message, getString(R.string.error));
        } else {
            loading.show();

            Log.i("GF", "ID is:" + id);

            // Arguments go in the order email, name, surname, phone, city, note, with the int id
            // converted to text.
            methods.sendService(email, name,surname,phone,city,note, Integer.toString(id)).enqueue(new Callback<GeneralResponse>() {
                @Override
                public void onResponse(Call<GeneralResponse> call, Response<GeneralResponse> response) {
                    checkResponseCode(response.code());
                    loading.hide();
                    if(response.isSuccessful()){
                        // The form is closed before the toast is shown; the toast still uses this
                        // activity as its context.
                        onBackPressed();
                        Toast.makeText(ServiceFormActivity.this, getString(R.string.service_success_message), Toast.LENGTH_LONG).show();
                    } else {
                        // A non-successful code keeps the form open with its input, so the user
                        // can send again.
                        alert(getString(R.string.general_api_error), getString(R.string.error));
                    }
                }

                @Override
                public void onFailure(Call<GeneralResponse> call, Throwable t) {
                    // A transport failure shows no alert of its own here; the error is handed to
                    // Helper.retroError.
                    Helper.retroError(getApplicationContext(), t);
                    loading.hide();
                }
            });

        }

    }

    /**
     * Shows a dialog with the given title and a WebView loading url. setCancelable(false) blocks
     * dismissal by back or an outside tap, so only the dialog button closes it.
     */
    public void alertView(String url, String title){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_webview);
        ((TextView)dialog.findViewById(R.id.dialog_alert_title)).setText(title);

        WebView wb = dialog.findViewById(R.id.webView);
        wb.loadUrl(url);

        dialog.findViewById(R.id.dialog_alert_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

}
