/*
 * Shows the signed-in user's profile and lets them replace their avatar photo. onCreate fills the
 * views from the saved user and opens a source dialog when the avatar is tapped. The chosen source
 * then passes through onSourceSelect, a permission check or request, onPermissionsConfirmed and
 * the image picker, ending in onImageSelect. onImageSelect previews the picture and uploads it as
 * a multipart PNG. On success the saved user's avatar reference is updated and Picasso's cache
 * entry for it is dropped; on failure the saved avatar is loaded back into the view.
 */
package sk.drareto.globalfinance.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;

import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sk.drareto.commons.compat.KamoskesqueApiException;
import sk.drareto.commons.image.Dimension2i;
import sk.drareto.commons.image.ImageSource;
import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.classes.SourceSelectDialog;
import sk.drareto.globalfinance.classes.objects.AvatarResponse;
import sk.drareto.globalfinance.classes.objects.UserObject;

public class UserProfileActivity extends BaseActivity {

    /**
     * Opens the chosen image source; its result is delivered to onImageSelect.
     */
    private final ActivityResultLauncher<ImageSource> selector;
    /**
     * Asks for the permissions the chosen source lacks; its result goes to onPermissionsConfirmed,
     * the same method called directly when nothing is missing.
     */
    private final ActivityResultLauncher<ImageSource> permRequester;
    /**
     * Set in onCreate and used later by the upload callbacks, both to show the preview and to
     * restore the saved picture.
     */
    private ImageView avatar;

    /**
     * Both launchers are registered while the activity is being constructed, because
     * registerForActivityResult must be called before the activity reaches the STARTED state.
     */
    public UserProfileActivity() {
        selector = registerForActivityResult(new ImageSource.ImageRetrievalContract(),
                this::onImageSelect);
        permRequester = registerForActivityResult(new ImageSource.ImageSourcePermissionAssertContract(),
                this::onPermissionsConfirmed);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        UserObject user = this.getSavedUser();
        // Without a valid id the login screen is opened in place of this one.
        if(!user.isIDValid()){
            this.startActivity(new Intent(this, LoginScreenActivity.class));
            finish();
            return;
        }

        avatar = findViewById(R.id.slide_user_image);
        final TextView mTitle = findViewById(R.id.ab_title);
        final View navBack = findViewById(R.id.nav_back);
        final View infoIcon = findViewById(R.id.info_icon);

        mTitle.setText(R.string.ab_title_profile);

        navBack.setOnClickListener(w -> this.onBackPressed());

        infoIcon.setOnClickListener(w -> {
            alert(this.getString(R.string.my_profile_foto_alert_text),
                    this.getString(R.string.my_profile_foto_alert_title));
        });

        // nacitaj a zobraz avatar
        Picasso.get().load(user.getAvatarURL())
                .placeholder(R.drawable.user_no_image).into(avatar);
        // Each tap builds a fresh dialog. Its future completes with the picked source, which is
        // handed to onSourceSelect.
        avatar.setOnClickListener(p -> {
            final SourceSelectDialog selector = new SourceSelectDialog(this);
            selector.getSelectFuture().whenComplete(this::onSourceSelect);
            selector.show();
        });

        ((TextView) findViewById(R.id.my_profile_user_name))
            .setText(String.format("%s %s", user.Name, user.Surname));
        ((TextView) findViewById(R.id.my_profile_id_number)).setText(user.IdentificationNumber);
        ((TextView) findViewById(R.id.my_profile_state)).setText(user.Status);
        ((TextView) findViewById(R.id.my_profile_address)).setText(
            String.format("%s\n%s %s", user.Street, user.ZipCode, user.Town));
        ((TextView) findViewById(R.id.my_profile_phone)).setText(user.Phone);
        ((TextView) findViewById(R.id.my_profile_email)).setText(user.Email);

        ((TextView) findViewById(R.id.my_profile_bm_name)).setText(user.BP_FullName);
        ((TextView) findViewById(R.id.my_profile_bm_number)).setText(user.BP_PersonalNumber);
        ((TextView) findViewById(R.id.my_profile_bm_email)).setText(user.BP_Email);
        ((TextView) findViewById(R.id.my_profile_bm_phone)).setText(user.BP_Phone);
    }

    /**
     * With any permission missing for the source, the request launcher runs. Otherwise an
     * all-granted result is built, so both paths continue through onPermissionsConfirmed.
     */
    private void onSourceSelect(ImageSource source, Throwable error) {
        if(ImageSource.ImageSourcePermissionAssertContract.getMissingPermissions(this, source).length > 0){
            this.permRequester.launch(source);
        }else{
            this.onPermissionsConfirmed(ImageSource.ImageSourcePermissionAssertResult.allGranted(source));
        }
    }

    /**
     * Only when every permission is granted is the picker launched, for the source carried in the
     * result. Otherwise the user gets a toast and the denied permissions are logged.
     */
    private void onPermissionsConfirmed(ImageSource.ImageSourcePermissionAssertResult perms) {
        if(perms.areAllPermissionsGranted()){
            selector.launch(perms.source);
        }else{
            Toast.makeText(this, this.getString(R.string.global_message_missingpermissions), Toast.LENGTH_SHORT).show();
            Log.i("GF", "Denied permissions: " + perms.getDeniedPermissions());
        }
    }

    private void onImageSelect(ImageSource.ImageRetrievalResult result) {
        try {
            loading.show();
            // The image is resolved with a 200 by 200 dimension. A null bitmap is turned into an
            // exception so that the catch block below reports it like any other failure.
            Bitmap img = result.resolve(this, new Dimension2i(200, 200));
            if(img == null)
                throw new NullPointerException("Returned image is null!");
            // The preview appears before the upload finishes; onFailure replaces it with the saved
            // avatar if the upload does not succeed.
            avatar.setImageDrawable(new BitmapDrawable(this.getResources(), img));

            // mame obrazok, uploadujeme na backend
            final MediaType mdt = MediaType.parse("multipart/form-data");

            final ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // The image is encoded in memory for the request body. PNG is lossless, so the quality
            // value of 100 does not change the output.
            img.compress(Bitmap.CompressFormat.PNG, 100, bout);
            bout.close();

            // The file goes in a part named picture with file name avatar.png. The user id is sent
            // as a separate text part, built from the saved user's numeric id.
            final MultipartBody.Part body = MultipartBody.Part.createFormData("picture", "avatar.png",
                    RequestBody.create(mdt, bout.toByteArray()));

            final RequestBody uid = RequestBody.create(mdt, Integer.toString(this.getSavedUser().dbUserId));
            final Call<AvatarResponse> upload = methods.upload(uid, body);

            // Because the call is enqueued, these callbacks run later; Retrofit on Android
            // delivers them on the main thread by default, so they can touch views.
            upload.enqueue(new Callback<AvatarResponse>() {
                @Override
                public void onResponse(@NonNull Call<AvatarResponse> call, @NonNull Response<AvatarResponse> response) {
                    AvatarResponse data = response.body();

                    // A non-success status is converted into an exception and routed to onFailure,
                    // so both kinds of failure share the same cleanup and preview restore.
                    if(!response.isSuccessful()){
                        this.onFailure(call, KamoskesqueApiException.fromError(response, AvatarResponse.class));
                        return;
                    }

                    // The returned value becomes the stored avatar reference and the user is
                    // saved. Picasso's entry for the new avatar URL is then invalidated so later
                    // loads fetch fresh data. A successful response with no body leaves the saved
                    // user unchanged.
                    if(data != null){
                        final UserObject user = UserProfileActivity.this.getSavedUser();
                        user.dbUserAvatar = data.data;
                        user.save(UserProfileActivity.this);
                        Picasso.get().invalidate(user.getAvatarURL());
                    }

                    loading.hide();
                }

                @Override
                public void onFailure(@NonNull Call<AvatarResponse> call, @NonNull Throwable t) {
                    Log.e("Upload error:", "" + t.getMessage());
                    loading.hide();
                    // the preview goes back to the saved avatar
                    Picasso.get().load(getSavedUser().getAvatarURL()).placeholder(R.drawable.user_no_image).into(avatar);
                    Toast.makeText(UserProfileActivity.this, "Uploading file failed", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Throwable x) {
            // This catch handles failures that happen before the request is enqueued, such as
            // resolving the image, encoding it or building the request parts.
            loading.dismiss();
            Log.e("GF", "Processing image failed: ", x);
            Toast.makeText(this, "Uploading file failed", Toast.LENGTH_SHORT).show();
        }
    }

}
