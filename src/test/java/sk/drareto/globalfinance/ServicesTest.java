/*
 * Tests the service request form reached from the services list. The form helper logs in, checks
 * the list has three rows whose titles match the backend data, taps a row and builds the form from
 * the started intent. It then fills the note and ticks consent, so each test starts with a form
 * that passes validation. One test checks the prefilled client fields and what a send posts. The
 * other empties required fields one by one, tries a bad e-mail and no consent, and checks that
 * none of these sends reach the server.
 */
package sk.drareto.globalfinance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sk.drareto.globalfinance.activity.ServiceFormActivity;
import sk.drareto.globalfinance.activity.ServicesAcitvity;
import sk.drareto.globalfinance.classes.Consts;

public class ServicesTest extends AppTestBase {

    /** Logs Ján in, opens the services list and taps the row; the request form as started. */
    private ServiceFormActivity form(int row) {
        logIn("jan.novak", "Heslo123");
        ServicesAcitvity a = Robolectric.buildActivity(ServicesAcitvity.class).setup().get();
        ListView list = a.findViewById(R.id.services);
        assertTrue(waitUntil(() -> list.getAdapter() != null));
        assertEquals(3, list.getAdapter().getCount());
        // The row view is built straight from the adapter and clicked itself, so its click
        // handler, not a list item listener, starts the form.
        TextView item = (TextView) list.getAdapter().getView(row, null, list);
        // Row titles come from the backend's services array in the same order.
        assertEquals(backend.data().getAsJsonArray("services").get(row).getAsJsonObject().get("title").getAsString(), item.getText());
        item.performClick();
        ServiceFormActivity f = Robolectric.buildActivity(ServiceFormActivity.class, nextStarted()).setup().get();
        ((EditText) f.findViewById(R.id.note)).setText("Prosím o zavolanie.");
        ((CheckBox) f.findViewById(R.id.vop)).setChecked(true);
        return f;
    }

    @Test
    public void prefilledRequestIsSent() {
        ServiceFormActivity f = form(1);
        assertEquals("Ján", text(f, R.id.name));
        assertEquals("Novák", text(f, R.id.surname));
        assertEquals("jan.novak@example.sk", text(f, R.id.email));
        assertEquals("+421 905 111 222", text(f, R.id.phone));
        assertEquals("Bratislava", text(f, R.id.city));
        f.findViewById(R.id.send).performClick();
        assertTrue(waitUntil(f::isFinishing));
        assertEquals(app.getString(R.string.service_success_message), ShadowToast.getTextOfLatestToast());
        // The first recorded service request, which the successful send above produced.
        Map<String, String> sent = backend.serviceRequests.get(0);
        // Row 1 is sent as id "2", not its position 1, so the form posts the service's own id.
        assertEquals("2", sent.get("id"));
        assertEquals("Prosím o zavolanie.", sent.get("note"));
        assertEquals("101", sent.get("dbUserId"));
    }

    @Test
    public void requiredFieldsConsentEmailAndPrivacy() {
        ServiceFormActivity f = form(0);
        int[] fields = {R.id.surname, R.id.phone, R.id.note, R.id.email};
        int[] names = {R.string.service_form_surname, R.string.service_form_phone, R.string.service_form_note, R.string.service_form_email};
        // Only one field is empty at a time, so the alert must name that field: surname, phone,
        // note, then e-mail.
        for (int i = 0; i < fields.length; i++) {
            EditText field = f.findViewById(fields[i]);
            String kept = field.getText().toString();
            field.setText("");
            assertEquals(app.getString(names[i]) + " " + app.getString(R.string.service_required_error_message), alertOnSend(f));
            // Each field is restored except the e-mail (i == 3), which gets an address without a
            // domain ending, leaving the next check with a malformed e-mail.
            field.setText(i == 3 ? "jan.novak@example" : kept);
        }
        // a bad e-mail gets the e-mail field's message
        assertEquals(app.getString(R.string.service_form_email) + " " + app.getString(R.string.service_required_error_message), alertOnSend(f));
        ((EditText) f.findViewById(R.id.email)).setText("jan.novak@example.sk");
        ((CheckBox) f.findViewById(R.id.vop)).setChecked(false);
        // With every field valid, an unticked consent box gives the consent error instead.
        assertEquals(app.getString(R.string.form_vop_error), alertOnSend(f));
        // Every rejected send stopped before the network.
        assertTrue(backend.requests("services/send").isEmpty());

        TextView consent = f.findViewById(R.id.vop_text);
        Spanned s = (Spanned) consent.getText();
        // The first clickable span in the consent text opens the privacy dialog, whose web view
        // loads the privacy form address.
        s.getSpans(0, s.length(), ClickableSpan.class)[0].onClick(consent);
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertEquals("Ochrana osobných údajov", ((TextView) privacy.findViewById(R.id.dialog_alert_title)).getText());
        assertEquals(Consts.PRIVACY_FORM_URL, shadowOf((WebView) privacy.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /**
     * Taps send, closes the newest dialog with its button so each call sees its own alert, and
     * returns that alert's text, which is still readable after dismissal.
     */
    private static String alertOnSend(Activity f) {
        f.findViewById(R.id.send).performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        alert.findViewById(R.id.dialog_alert_button).performClick();
        return ((TextView) alert.findViewById(R.id.dialog_alert_text)).getText().toString();
    }
}
