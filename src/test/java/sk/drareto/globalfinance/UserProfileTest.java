/*
 * Tests the user profile screen against the stub backend. It checks that the logged-in user's
 * name, e-mail and phone are shown, and that the info icon opens the photo hint dialog. It then
 * walks the avatar flow twice through the same helper. A denied storage permission stops the flow,
 * while a granted one leads to a gallery pick whose image is scaled and uploaded. A second
 * activity whose stored token is replaced must report the refused upload.
 */
package sk.drareto.globalfinance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sk.drareto.globalfinance.activity.UserProfileActivity;

/**
 * Native graphics mode makes Bitmap compress and decode work on real pixels, which the width and
 * height checks on the uploaded avatar rely on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserProfileTest extends AppTestBase {

    /** Avatar tap -> source dialog -> gallery; the system's permission screen answers with the given result. */
    private void pickFromGallery(Activity a, int grant) {
        a.findViewById(R.id.slide_user_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.source_gallery).performClick();
        // Robolectric records the runtime permission request as an activity started for result, so
        // the requested names are read from its intent.
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        String[] perms = req.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, perms);
        // The grant is set before the result arrives, so a permission check the activity makes
        // while handling the result already sees it.
        if (grant == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(perms);
        // The reply carries the names and per-name results under the extras the platform's
        // permission flow reads, one result per requested name.
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grant}));
    }

    @Test
    public void profileShowsUserAndUploadsPickedAvatar() throws Exception {
        logIn("jan.novak", "Heslo123");
        Activity a = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        assertEquals("Ján Novák", text(a, R.id.my_profile_user_name));
        assertEquals("jan.novak@example.sk", text(a, R.id.my_profile_email));
        assertEquals("+421 905 111 222", text(a, R.id.my_profile_phone));
        a.findViewById(R.id.info_icon).performClick();
        assertEquals(app.getString(R.string.my_profile_foto_alert_text),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_alert_text)).getText().toString());

        // A denial must show the missing-permissions toast and start no further activity, so no
        // gallery chooser is queued.
        pickFromGallery(a, PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.global_message_missingpermissions), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        pickFromGallery(a, PackageManager.PERMISSION_GRANTED);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = new File(app.getCacheDir(), "photo.png");
        // A 400×400 source is made on purpose: the assertions below expect the app to send a
        // 200×200 image, so it must shrink the picture.
        Bitmap bmp = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF2E7D32);
        try (FileOutputStream out = new FileOutputStream(photo)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // The upload runs asynchronously, hence the wait. The stub names the first avatar of user
        // 101 "u" + 101 + "-" + 1 and picks ".png" because the sent bytes start with 0x89, so this
        // name also proves the app sent PNG data.
        assertTrue(waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(app).getString("User", "").contains("u101-1.png")));
        assertEquals("101", backend.requests("user/upload").get(0).fields().get("dbUserId"));
        byte[] sent = backend.avatar("u101-1.png");
        Bitmap up = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        assertEquals(200, up.getWidth());
        assertEquals(200, up.getHeight());

        // a refused upload is told
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", "expired-token-0001").commit();
        Activity b = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        b.findViewById(R.id.slide_user_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.source_gallery).performClick();
        // No permission prompt comes this time, because the grant from the first activity still
        // holds, so the next started activity is the pick itself.
        shadowOf(b).receiveResult(shadowOf(b).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        assertTrue(waitUntil(() -> "Uploading file failed".equals(ShadowToast.getTextOfLatestToast())));
        // The refused upload is still recorded by the stub, so the count is two.
        assertEquals(2, backend.requests("user/upload").size());
    }
}
