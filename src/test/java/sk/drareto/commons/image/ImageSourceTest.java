/*
 * Tests the two activity result contracts of ImageSource under Robolectric. One requests the
 * permissions a source needs and reports which of them were denied. The other starts the camera or
 * the gallery and turns the reply into a bitmap within a size limit. Replies are Intents built by
 * hand instead of coming from a real permission or camera screen.
 */
package sk.drareto.commons.image;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS;
import static androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import sk.drareto.commons.image.ImageSource.ImageRetrievalContract;
import sk.drareto.commons.image.ImageSource.ImageRetrievalResult;
import sk.drareto.commons.image.ImageSource.ImageSourcePermissionAssertContract;
import sk.drareto.commons.image.ImageSource.ImageSourcePermissionAssertResult;

@RunWith(RobolectricTestRunner.class)
public class ImageSourceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void permissionContract() {
        ImageSourcePermissionAssertContract contract = new ImageSourcePermissionAssertContract();
        // Nothing is granted yet, so the camera source asks for all three permissions, in this
        // order.
        assertArrayEquals(new String[] {CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
                contract.createIntent(app, ImageSource.CAMERA).getStringArrayExtra(EXTRA_PERMISSIONS));
        // Once READ_EXTERNAL_STORAGE is granted, only the other two remain missing, still in their
        // original order.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        assertArrayEquals(new String[] {CAMERA, WRITE_EXTERNAL_STORAGE},
                ImageSourcePermissionAssertContract.getMissingPermissions(app, ImageSource.CAMERA));
        // At this point, with READ_EXTERNAL_STORAGE granted, the storage source leaves nothing to
        // request.
        assertEquals(0, contract.createIntent(app, ImageSource.STORAGE).getStringArrayExtra(EXTRA_PERMISSIONS).length);

        // The reply lists the permissions in a different order than they were requested; each
        // grant result belongs to the name at the same index.
        Intent reply = new Intent()
                .putExtra(EXTRA_PERMISSIONS, new String[] {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, CAMERA})
                .putExtra(EXTRA_PERMISSION_GRANT_RESULTS, new int[] {PERMISSION_DENIED, PERMISSION_GRANTED, PERMISSION_DENIED});
        ImageSourcePermissionAssertResult result = contract.parseResult(Activity.RESULT_OK, reply);
        // The source is CAMERA although the last request was for storage, so it is worked out from
        // the reply, not remembered from createIntent.
        assertSame(ImageSource.CAMERA, result.source);
        assertFalse(result.areAllPermissionsGranted());
        // Denied names come back in the reply's order, WRITE_EXTERNAL_STORAGE before CAMERA.
        assertEquals(Arrays.asList(WRITE_EXTERNAL_STORAGE, CAMERA), result.getDeniedPermissions());

        ImageSourcePermissionAssertResult none = contract.parseResult(Activity.RESULT_CANCELED, null);
        // With no reply at all, the source falls back to STORAGE and nothing counts as granted.
        assertSame(ImageSource.STORAGE, none.source);
        assertFalse(none.areAllPermissionsGranted());
        // allGranted builds a result without any reply, for a source whose permissions are already
        // held.
        assertTrue(ImageSourcePermissionAssertResult.allGranted(ImageSource.CAMERA).areAllPermissionsGranted());
    }

    @Test
    public void retrievalContract() throws Exception {
        ImageRetrievalContract contract = new ImageRetrievalContract();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, contract.createIntent(app, ImageSource.CAMERA).getAction());
        Intent gallery = contract.createIntent(app, ImageSource.STORAGE);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The gallery request accepts any image MIME type.
        assertEquals("image/*", gallery.getType());

        Bitmap shot = Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888);
        // A camera reply carries its thumbnail in the data extra, and a reply of that shape is
        // read as coming from the camera.
        ImageRetrievalResult result = contract.parseResult(Activity.RESULT_OK, new Intent().putExtra("data", shot));
        assertSame(ImageSource.CAMERA, result.source);
        // From 50x40 to the 20x10 limit the result is exactly 20x10, so the bitmap is stretched to
        // the limit instead of keeping its 5:4 shape, which would give 20x16 or 12x10.
        Bitmap scaled = result.resolve(app, new Dimension2i(20, 10));
        assertEquals(20, scaled.getWidth());
        assertEquals(10, scaled.getHeight());
        // After the scaled copy is made the original thumbnail is recycled, so callers must not
        // use it afterwards.
        assertTrue(shot.isRecycled());
        // A cancelled reply resolves to null.
        assertNull(contract.parseResult(Activity.RESULT_CANCELED, null).resolve(app, null));
    }

    /**
     * Native graphics mode gives real bitmaps, so a bitmap created from a pixel array is
     * immutable, like a camera thumbnail.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void capturedResultsWithoutScalingOrRequest() throws Exception {
        ImageRetrievalContract contract = new ImageRetrievalContract();
        // Two camera requests are queued; the first two parseResult calls below use them up,
        // leaving none for the third.
        contract.createIntent(app, ImageSource.CAMERA);
        contract.createIntent(app, ImageSource.CAMERA);
        Dimension2i limit = new Dimension2i(20, 10);
        // an immutable thumbnail (as one from the camera's result) already of the limit's size is
        // returned as it is, so it must stay usable
        Bitmap shot = Bitmap.createBitmap(new int[200], 20, 10, Bitmap.Config.ARGB_8888);
        Bitmap same = contract.parseResult(Activity.RESULT_OK, new Intent().putExtra("data", shot)).resolve(app, limit);
        assertFalse(same.isRecycled());
        // An OK reply without the data extra has no thumbnail and resolves to null.
        assertNull(contract.parseResult(Activity.RESULT_OK, new Intent()).resolve(app, limit));
        // no request queued, as after the activity was recreated while the camera was open
        assertNull(contract.parseResult(Activity.RESULT_OK, new Intent().putExtra("data", shot)).resolve(app, limit));
    }
}
