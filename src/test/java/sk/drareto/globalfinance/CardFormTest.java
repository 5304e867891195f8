/*
 * Tests adding, editing and deleting wallet cards through the card types list (WalletAddActivity)
 * and the card form (WalletAddFormActivity), checking the fields the backend received in
 * cards/synchronize_card requests. The helpers chain: types() logs in and loads the list, form()
 * taps a row and launches the form the app started, and save() taps save and returns the first
 * synchronize request. form() reads the types field that types() sets, so it needs types() called
 * first. The backend is reset before each test, so request indexes count from that test's own
 * calls.
 */
package sk.drareto.globalfinance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sk.drareto.globalfinance.activity.DefaultTabActivity;
import sk.drareto.globalfinance.activity.WalletAddActivity;
import sk.drareto.globalfinance.activity.WalletAddFormActivity;
import sk.drareto.globalfinance.classes.CardDetailObject;
import sk.drareto.globalfinance.classes.objects.CardObject;
import sk.drareto.globalfinance.classes.objects.CardTypeObject;

public class CardFormTest extends AppTestBase {

    /**
     * Set by types() so that form() can check the list closes after a tap.
     */
    private WalletAddActivity types;

    /** Logs Ján in and opens the card types list, loaded. */
    private ListView types() {
        logIn("jan.novak", "Heslo123");
        types = Robolectric.buildActivity(WalletAddActivity.class).setup().get();
        ListView list = types.findViewById(R.id.types);
        assertTrue(waitUntil(() -> list.getAdapter().getCount() == 5)); // own card + types 2-5
        return list;
    }

    /** Taps the row, which opens the form and closes the list; the form as started. */
    private WalletAddFormActivity form(ListView list, int row) {
        // Builds a fresh row view from the adapter and clicks it; the click handler sits on the
        // row view, since this alone opens the form.
        list.getAdapter().getView(row, null, list).performClick();
        assertTrue(types.isFinishing());
        return launch(nextStarted());
    }

    /** Starts the form as Android does: from a copy of the intent that went through a Parcel. */
    private static WalletAddFormActivity launch(Intent sent) {
        Parcel p = Parcel.obtain();
        // The round trip through a Parcel checks that the card details in the extras are
        // parcelable and come back intact, as they do between real activities.
        sent.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(p);
        // Without this loader the unparcelled extras could not resolve the CardDetailObject class
        // when the form reads them.
        received.setExtrasClassLoader(CardDetailObject.class.getClassLoader());
        p.recycle();
        return Robolectric.buildActivity(WalletAddFormActivity.class, received).setup().get();
    }

    /** Taps save; the fields the stand-in received once the form closed. */
    private static Map<String, String> save(Activity f) {
        f.findViewById(R.id.add_button_text).performClick();
        assertTrue(waitUntil(f::isFinishing));
        // Index 0 is the first save of the current test, because the backend is reset before each
        // test.
        return backend.requests("cards/synchronize_card").get(0).fields();
    }

    @Test
    public void typeSearchScanAndSave() {
        ListView list = types();
        // the main screen's wallet, up for a while, is left for the form and comes back after the save
        ActivityController<DefaultTabActivity> main = Robolectric.buildActivity(DefaultTabActivity.class,
                new Intent(app, DefaultTabActivity.class).putExtra("defaultSelectedTab", 3)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.pause();
        // Row 0 is the own-card entry, labelled with the add-card string rather than a server type
        // name.
        assertEquals(app.getString(R.string.card_add_form_add), ((CardTypeObject) list.getAdapter().getItem(0)).user_card_type_name);
        ((EditText) types.findViewById(R.id.inputSearch)).setText("KVET");
        assertTrue(waitUntil(() -> list.getAdapter().getCount() == 2)); // the own-card entry stays first
        // Row 1 is the single type matching the search; its name fills the title, which is locked
        // for server types.
        WalletAddFormActivity f = form(list, 1);
        assertEquals("Drogéria Kvet", text(f, R.id.card_title));
        assertFalse(f.findViewById(R.id.card_title).isEnabled());
        // Saving without a code is refused locally with a toast.
        f.findViewById(R.id.add_button_text).performClick();
        assertEquals("Chýba kód karty", ShadowToast.getTextOfLatestToast());

        EditText code = f.findViewById(R.id.card_code);
        code.setText("111");
        ShadowActivity sf = shadowOf(f);
        f.findViewById(R.id.icon_code).performClick();
        sf.receiveResult(sf.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("111", code.getText().toString()); // a cancelled scan leaves the code
        f.findViewById(R.id.icon_code).performClick();
        // A successful scan replaces the typed code with the scanned value.
        sf.receiveResult(sf.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "8590000999888"));
        assertEquals("8590000999888", code.getText().toString());

        Map<String, String> sent = save(f);
        // A new card is sent with id 0 and delete flag 0, and its type id comes from the chosen
        // row.
        assertEquals("0", sent.get("user_card_id"));
        assertEquals("3", sent.get("user_card_id_card_type"));
        assertEquals("Drogéria Kvet", sent.get("user_card_title"));
        assertEquals("8590000999888", sent.get("user_card_code"));
        assertEquals("0", sent.get("user_card_delete"));
        main.resume(); // logs the stored user in again and reloads the cards
        ListView cards = main.get().findViewById(R.id.wallets);
        assertTrue("the saved card listed", waitUntil(() -> cards.getAdapter().getCount() == 4));
    }

    @Test
    public void ownCardPhotoBehindPermissions() {
        // Row 0 is the own card, whose title is editable and required.
        WalletAddFormActivity f = form(types(), 0);
        f.findViewById(R.id.add_button_text).performClick();
        assertEquals("Chýba názov karty", ShadowToast.getTextOfLatestToast());
        ((EditText) f.findViewById(R.id.card_title)).setText("Knižnica");
        ((EditText) f.findViewById(R.id.card_code)).setText("KN-7");

        // The camera choice first asks for three permissions; here all are answered -1,
        // PackageManager.PERMISSION_DENIED, which leads to the missing-permissions toast.
        f.findViewById(R.id.add_photo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.source_camera).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(f).getLastRequestedPermission();
        assertEquals(3, asked.requestedPermissions.length);
        f.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1, -1, -1});
        assertEquals(app.getString(R.string.global_message_missingpermissions), ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permissions granted, the camera choice starts an image capture for a result,
        // answered with a bitmap in the "data" extra.
        f.findViewById(R.id.icon_photo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.source_camera).performClick();
        ShadowActivity sf = shadowOf(f);
        Intent capture = sf.getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
        sf.receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)));

        Map<String, String> sent = save(f);
        // An own card is sent with type 1, and the picture field is non-empty, so the captured
        // bitmap was sent.
        assertEquals("1", sent.get("user_card_id_card_type"));
        assertEquals("Knižnica", sent.get("user_card_title"));
        assertFalse(sent.get("user_card_picture").isEmpty());
    }

    @Test
    public void editThenDelete() {
        logIn("jan.novak", "Heslo123");
        // The card uses id 1, which the backend's data also holds, as the later deletion check
        // shows.
        CardObject card = new CardObject(1, 2, "Lekáreň Zdravie", "2900123456789", "Zľava 5 %", "");
        // started as the wallet's card detail edit button does
        Intent edit = new Intent(app, WalletAddFormActivity.class)
                .putExtra(WalletAddFormActivity.INTENT_KEY_CARDDETAILS, new CardDetailObject(card, CardTypeObject.fromCard(card)))
                .putExtra(WalletAddFormActivity.INTENT_KEY_NEWCARD, false);
        WalletAddFormActivity f = launch(edit);
        assertEquals("Lekáreň Zdravie", text(f, R.id.card_title));
        // With INTENT_KEY_NEWCARD false the form is in edit mode and its button shows the edit
        // label.
        assertEquals(app.getString(R.string.card_add_form_edit), text(f, R.id.add_button_text));
        ((EditText) f.findViewById(R.id.card_note)).setText("Zľava 10 %");
        Map<String, String> sent = save(f);
        // The existing id is sent, so the server updates card 1 instead of creating one.
        assertEquals("1", sent.get("user_card_id"));
        assertEquals("Zľava 10 %", sent.get("user_card_note"));

        WalletAddFormActivity d = launch(edit);
        assertEquals(View.VISIBLE, d.findViewById(R.id.delete_button).getVisibility());
        d.findViewById(R.id.delete_button).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.card_add_form_delete), ((TextView) ask.findViewById(R.id.dialog_confirm_title)).getText());
        // The confirmation dialog alone sends nothing; the request count is still 1 until "yes" is
        // tapped.
        assertEquals(1, backend.requests("cards/synchronize_card").size());
        ask.findViewById(R.id.dialog_confirm_button_yes).performClick();
        assertTrue(waitUntil(d::isFinishing));
        // The second request carries delete flag 1, and the backend's stored cards no longer
        // include id 1.
        assertEquals("1", backend.requests("cards/synchronize_card").get(1).fields().get("user_card_delete"));
        assertTrue(backend.data().getAsJsonArray("cards").asList().stream()
                .noneMatch(c -> c.getAsJsonObject().get("user_card_id").getAsInt() == 1));

        // the card is gone: the server refuses to save it, and the form says so and stays open
        WalletAddFormActivity again = launch(edit);
        again.findViewById(R.id.add_button_text).performClick();
        assertTrue(waitUntil(() -> "Failed to save the card".equals(ShadowToast.getTextOfLatestToast())));
        // The third request is the refused save; the form shows the failure toast and stays open.
        assertEquals(3, backend.requests("cards/synchronize_card").size());
        assertFalse(again.isFinishing());
    }
}
