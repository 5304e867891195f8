/*
 * A form for adding or editing one wallet card, started with a CardDetailObject (a card paired
 * with its type) and a flag saying whether the card is new. onCreate fills the fields and sets up
 * the screen according to the type. A regular type shows its server image and locks the title. The
 * dummy type instead lets the user pick a picture through the source dialog, permission and picker
 * chain; onMediaSelected stores that picture in the card as Base64 PNG text. A barcode scan fills
 * the code field, and saving and deleting both go through synchronizeCard.
 */
package sk.drareto.globalfinance.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sk.drareto.commons.image.ImageLoadCallback;
import sk.drareto.commons.image.ImageRetrievalTask;
import sk.drareto.commons.image.ImageSource;
import sk.drareto.commons.view.ConfirmDialog;
import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.classes.CardDetailObject;
import sk.drareto.globalfinance.classes.IntentIntegratorContract;
import sk.drareto.globalfinance.classes.SourceSelectDialog;
import sk.drareto.globalfinance.classes.objects.CardIdResponse;
import sk.drareto.globalfinance.classes.objects.CardTypeObject;

public class WalletAddFormActivity extends BaseActivity {

    /**
     * Both keys are prefixed with this class's canonical name, which keeps them apart from other
     * extras on the intent.
     */
    public static final String INTENT_KEY_CARDDETAILS
            = WalletAddFormActivity.class.getCanonicalName() + ".card_details",
                                INTENT_KEY_NEWCARD
            = WalletAddFormActivity.class.getCanonicalName() + ".newcard";

    /**
     * The card being edited, together with its type. onMediaSelected updates the card's picture
     * field in place, and submitCard sends that field.
     */
    private CardDetailObject obj;
    private EditText card_title;
    private EditText card_code;
    private EditText card_note;
    /**
     * Opens the chosen image source; its result goes to onMediaSelected.
     */
    private final ActivityResultLauncher<ImageSource> imageSourceSelector;
    /**
     * Requests the permissions a source lacks; its result goes to onPermissionsConfirmed.
     */
    private final ActivityResultLauncher<ImageSource> permissionRequester;
    /**
     * Starts the barcode scan; its result goes to onScanComplete.
     */
    private final ActivityResultLauncher<IntentIntegrator> scanLauncher;
    private ImageView cardIcon;

    /**
     * All three launchers are registered during construction, before the activity starts, as the
     * Activity Result API requires.
     */
    public WalletAddFormActivity() {
        this.imageSourceSelector = registerForActivityResult(new ImageSource.ImageRetrievalContract(),
                this::onMediaSelected);
        this.permissionRequester = registerForActivityResult(
                new ImageSource.ImageSourcePermissionAssertContract(),
                this::onPermissionsConfirmed
        );
        this.scanLauncher = registerForActivityResult(new IntentIntegratorContract(), this::onScanComplete);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_add_form);

        final Intent startIntent = getIntent();

        // ziskaj hodnoty z intentu
        if(!startIntent.hasExtra(INTENT_KEY_CARDDETAILS))
            throw new IllegalArgumentException("Card details missing from intent!");

        // The hasExtra check above makes a missing card detail fail at once, rather than leaving
        // obj null. newCard defaults to false, so callers that open an existing card may leave it
        // out.
        obj = startIntent.getParcelableExtra(INTENT_KEY_CARDDETAILS);
        boolean newCard = startIntent.getBooleanExtra(INTENT_KEY_NEWCARD, false);

        this.cardIcon = findViewById(R.id.image);
        this.card_title = findViewById(R.id.card_title);
        this.card_code = findViewById(R.id.card_code);
        this.card_note = findViewById(R.id.card_note);

        final TextView mTitle = findViewById( R.id.ab_title );
        final View navBack = findViewById( R.id.nav_back );

        final ImageView iconPhoto = findViewById(R.id.icon_photo);
        final TextView addPhoto = findViewById(R.id.add_photo);
        final View iconCode = findViewById(R.id.icon_code);
        final TextView addButtonText = findViewById(R.id.add_button_text);

        final View delete = findViewById(R.id.delete_button);

        // The fields are filled from the stored card before the type branch below, because that
        // branch reads the title and may overwrite it.
        this.card_title.setText(obj.card.user_card_title);
        this.card_code.setText(obj.card.user_card_code);
        this.card_note.setText(obj.card.user_card_note);

        // A new card gets the add title and add button text, with delete hidden. An existing card
        // gets the update texts and a visible delete button. INVISIBLE keeps the button's space in
        // the layout, so the other views do not move.
        mTitle.setText(newCard ? R.string.ab_title_wallet_add_list : R.string.ab_title_wallet_update);
        addButtonText.setText(newCard ? R.string.card_add_form_add : R.string.card_add_form_edit);
        delete.setVisibility(newCard ? View.INVISIBLE : View.VISIBLE);

        addButtonText.setOnClickListener(p -> this.submitCard(p));
        delete.setOnClickListener(p -> this.askDeleteCardConfirm(p));
        iconCode.setOnClickListener(p -> this.startScan(p));
        navBack.setOnClickListener(p -> this.onBackPressed());

        // This default picture stays in place for a dummy-type card without a stored image, or
        // until a load replaces it.
        this.cardIcon.setImageResource(R.drawable.wallet_blind_card);

        // Any type other than the dummy has a fixed name and image. A new card takes the type name
        // as its title, an edited card keeps its stored title, and the title cannot be changed.
        // The dummy type lets the user pick a photo instead.
        if(obj.type.user_card_type_id != CardTypeObject.DUMMY_CARD_TYPE_ID){
            final String title = newCard ? obj.type.user_card_type_name : card_title.getText().toString();

            if(newCard)
                card_title.setText(title);

            card_title.setEnabled(false);
            addPhoto.setText(title);
            iconPhoto.setVisibility(View.GONE);

            Picasso.get().load(obj.type.getImageURL()).into(this.cardIcon);
        }else{

            iconPhoto.setOnClickListener(p -> this.openSourceSelectDialog(p));
            addPhoto.setOnClickListener(p -> this.openSourceSelectDialog(p));

            // A stored picture is loaded off the main thread. A single-thread executor runs the
            // task and ImageLoadCallback receives the result. Calling shutdown right after submit
            // still lets the queued task finish, and then the executor's thread ends.
            if(obj.card.isImagePresent()){
                final ExecutorService exs = Executors.newSingleThreadExecutor();
                final ImageRetrievalTask task = new ImageRetrievalTask(obj.card, this);

                task.getRetrieveFuture().whenComplete(new ImageLoadCallback(cardIcon));

                exs.submit(task);
                exs.shutdown();
            }
        }

    }

    /**
     * The title and code must both be non-empty; if one is missing, a toast names it and nothing
     * is sent. The note may be empty. The request carries the card id and type id, the three texts
     * as typed, 0 as the flag, and the current picture value.
     */
    private void submitCard(View p) {
        final String title = card_title.getText().toString();
        final String code = card_code.getText().toString();
        final String note = card_note.getText().toString();

        if(title.isEmpty()){
            Toast.makeText(this, "Chýba názov karty", Toast.LENGTH_SHORT).show();
            return;
        }

        if(code.isEmpty()){
            Toast.makeText(this, "Chýba kód karty", Toast.LENGTH_SHORT).show();
            return;
        }

        loading.show();
        methods.synchronizeCard(obj.card.user_card_id, obj.card.user_card_id_card_type, title, code,
                0, obj.card.user_card_picture, note)
            .enqueue(new Callback<CardIdResponse>() {
                @Override
                public void onResponse(@NonNull Call<CardIdResponse> call, @NonNull Response<CardIdResponse> response) {
                    // Success closes the form. On an error status the form stays open with the
                    // entered data, so the user can try again.
                    loading.dismiss();
                    if (response.isSuccessful()) {
                        finish();
                    } else {
                        Toast.makeText(WalletAddFormActivity.this, "Failed to save the card", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<CardIdResponse> call, @NonNull Throwable t) {
                    loading.dismiss();
                    Toast.makeText(WalletAddFormActivity.this, "Failed to save the card", Toast.LENGTH_SHORT).show();
                }
            });
    }

    /**
     * Builds a cancelable confirmation dialog from the shared confirm layout. Its yes action runs
     * deleteCard, so nothing is deleted without confirmation.
     */
    private void askDeleteCardConfirm(View p) {
        final ConfirmDialog dlg = new ConfirmDialog(this, R.layout.dialog_confirm,
                                                    R.id.dialog_confirm_button_yes, R.id.dialog_confirm_button_no, true
        );

        dlg.setAction(this::deleteCard);
        dlg.setText(R.id.dialog_confirm_title, R.string.card_add_form_delete) ;
        dlg.setText(R.id.dialog_confirm_message, R.string.card_add_form_delete);
        dlg.setCancelable(true);
        dlg.show();
    }

    /**
     * Sends the card's stored values, not the texts currently in the fields. The flag is 1 where
     * submitCard passes 0, and the picture is an empty string.
     */
    private void deleteCard() {
        loading.show();
        methods.synchronizeCard(obj.card.user_card_id, obj.card.user_card_id_card_type, obj.card.user_card_title,
                obj.card.user_card_code, 1, "", obj.card.user_card_note)
            .enqueue(new Callback<CardIdResponse>() {
                @Override
                public void onResponse(@NonNull Call<CardIdResponse> call, @NonNull Response<CardIdResponse> response) {
                    loading.dismiss();
                    if (response.isSuccessful()) {
                        finish();
                    } else {
                        Toast.makeText(WalletAddFormActivity.this, "Failed to delete the card", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(@NonNull Call<CardIdResponse> call, @NonNull Throwable t) {
                    loading.dismiss();
                    Toast.makeText(WalletAddFormActivity.this, "Failed to delete the card", Toast.LENGTH_SHORT).show();
                }
            });
    }

    private void openSourceSelectDialog(View p) {
        final SourceSelectDialog dialog = new SourceSelectDialog(this);
        dialog.getSelectFuture().whenComplete(this::onSourceSelected);
        dialog.show();
    }

    /**
     * With any permission missing for the chosen source, the request launcher runs. Otherwise an
     * all-granted result is built, so both paths continue in onPermissionsConfirmed.
     */
    private void onSourceSelected(ImageSource source, Throwable error) {
        if(ImageSource.ImageSourcePermissionAssertContract.getMissingPermissions(this, source).length > 0){
            this.permissionRequester.launch(source);
        }else{
            this.onPermissionsConfirmed(ImageSource.ImageSourcePermissionAssertResult.allGranted(source));
        }
    }

    private void onPermissionsConfirmed(ImageSource.ImageSourcePermissionAssertResult result) {
        if(result.areAllPermissionsGranted()){
            this.imageSourceSelector.launch(result.source);
        }else{
            Toast.makeText(this, this.getString(R.string.global_message_missingpermissions), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs when the picker returns a result. The picture only reaches the server when submitCard
     * is called afterwards.
     */
    private void onMediaSelected(ImageSource.ImageRetrievalResult result) {
        try{
            // The image is resolved within CardTypeObject.SIZE_LIMIT. A null bitmap ends the
            // method and leaves both the preview and the card unchanged.
            Bitmap bitmap = result.resolve(this, CardTypeObject.SIZE_LIMIT);

            if(bitmap == null)
                return;

            this.cardIcon.setImageBitmap(bitmap);

            ByteArrayOutputStream boutput = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, boutput);
            // NO_WRAP leaves out line breaks, and URL_SAFE uses - and _ in place of + and /. The
            // result is one line of text that fits in a form field or URL.
            this.obj.card.user_card_picture = Base64.encodeToString(boutput.toByteArray(), Base64.NO_WRAP | Base64.URL_SAFE);

            this.loading.hide();
        }catch (Exception ex){
            // Errors are only logged, and no message is shown to the user.
            Log.e("GF", "Failed to resolve image", ex);
        }
    }

    private void startScan(View p) {
        scanLauncher.launch(new IntentIntegrator(this));
    }

    /**
     * A null result leaves the code field as it is. Otherwise the scanned contents replace
     * whatever was typed.
     */
    private void onScanComplete(IntentResult result) {
        if(result != null){
            final String content = result.getContents();
            card_code.setText(content);
        }
    }

}
