package sk.drareto.commons.image;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import sk.drareto.commons.stream.UriStreamFactory;

/**
 * Represents a user interface action that provides a result as an image.
 */
public enum ImageSource {
    /**
     * CAMERA requires the camera permission and both storage permissions, while STORAGE requires
     * only read access.
     */
    CAMERA(() -> captureImage(), (ctx, dataIntent, dimensionLimit) -> resolveCapturedImage(ctx, dataIntent, dimensionLimit),
            new String[] {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}),
    STORAGE(() -> selectFromGallery(), (ctx, dataIntent, dimensionLimit) -> resolveSelectedImage(ctx, dataIntent, dimensionLimit), new String[] {Manifest.permission.READ_EXTERNAL_STORAGE});

    private final String[] permissions;

    private final ImageResolver resolver;
    private final ImageRetrievalIntentCreator action;

    ImageSource(ImageRetrievalIntentCreator action, ImageResolver resolver, String[] requiredPermissions) {
        this.permissions = requiredPermissions;
        this.resolver = resolver;
        this.action = action;
    }

    public String[] getRequiredPermissions() {
        return permissions;
    }

    public Intent createIntent() {
        return this.action.createIntent();
    }

    private static Intent captureImage() {
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    }

    private static Intent selectFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        return intent;
    }

    /**
     * Reads the bitmap returned in the "data" extra of the capture result, or null when there is
     * none. With a limit it is scaled to exactly that width and height without keeping the aspect
     * ratio, and the unscaled bitmap is recycled unless scaling returned it as it was.
     */
    private static Bitmap resolveCapturedImage(Context ctx, Intent capturedDataIntent, Dimension2i dimensionLimit) {
        Bitmap bmp = capturedDataIntent.getParcelableExtra("data");

        if (dimensionLimit != null && bmp != null) {
            Bitmap originalBmp = bmp;
            bmp = Bitmap.createScaledBitmap(originalBmp, dimensionLimit.getWidth(), dimensionLimit.getHeight(), true);
            if (bmp != originalBmp) {
                originalBmp.recycle();
            }
        }

        return bmp;
    }

    /**
     * Decodes the picked URI; a limit downsamples it by ImageProvider's sampling rules rather than
     * scaling it exactly.
     */
    private static Bitmap resolveSelectedImage(Context ctx, Intent selectedDataIntent, Dimension2i dimensionLimit) throws IOException {
        Uri selectedImageUri = selectedDataIntent.getData();
        return ImageProvider.readImageFrom(new UriStreamFactory(selectedImageUri),
                ctx.getContentResolver(), dimensionLimit);
    }

    private interface ImageRetrievalIntentCreator {
        Intent createIntent();
    }

    private interface ImageResolver {
        Bitmap resolve(Context ctx, Intent dataIntent, Dimension2i dimensionLimit) throws IOException;
    }

    /**
     * Pairs each launched request with its result through a FIFO queue, so results must come back
     * in launch order. A result with no queued request gets a null source and resolves to null.
     */
    public static class ImageRetrievalContract extends ActivityResultContract<ImageSource, ImageRetrievalResult> {

        /**
         * Queueing requests is thread-safe.
         */
        public final LinkedBlockingQueue<ImageSource> queue = new LinkedBlockingQueue<>();

        @Override
        public Intent createIntent(Context context, ImageSource input) {
            // by adding the enum value to the queue beforehand,
            // we don't need to use extras within the intent
            queue.add(input);

            return input.createIntent();
        }

        @Override
        public ImageRetrievalResult parseResult(int resultCode, @Nullable Intent intent) {
            // resultCode is not checked here; resolve returns null when no data intent came back
            // or no request was queued.
            final ImageSource source = queue.poll();

            return new ImageRetrievalResult(source, intent);
        }

    }

    public static class ImageRetrievalResult {

        public final ImageSource source;
        private final Intent data;

        public ImageRetrievalResult(ImageSource source, @Nullable Intent data) {
            this.source = source;
            this.data = data;
        }

        public Bitmap resolve(Context ctx, Dimension2i dimensionLimit) throws IOException {
            // A missing data intent or source yields null rather than an exception.
            if (data == null || source == null) {
                return null;
            }

            return source.resolver.resolve(ctx, data, dimensionLimit);
        }
    }

    /**
     * Send requests in onCreate, then run actions when callback is received.
     */
    public static class ImageSourcePermissionAssertContract extends ActivityResultContract<ImageSource, ImageSourcePermissionAssertResult> {

        /**
         * Queueing requests is thread-safe.
         */
        public final LinkedBlockingQueue<ImageSource> queue = new LinkedBlockingQueue<>();

        @Override
        public Intent createIntent(Context context, ImageSource input) {
            // Only permissions not yet granted are requested, so the array is empty when all are
            // already held.
            String[] missingPermissions = getMissingPermissions(context, input);

            final Intent intent = new Intent(ActivityResultContracts.RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS)
                    .putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS, missingPermissions);

            queue.add(input);
            return intent;
        }

        @Override
        public ImageSourcePermissionAssertResult parseResult(int resultCode, @Nullable Intent intent) {
            final ImageSource source = queue.poll();

            if (intent == null) {
                // we treat a null intent as a denial of all permissions
                return ImageSourcePermissionAssertResult.allDenied(source);
            }

            String[] permissions = intent.getStringArrayExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS);
            int[] grantResults = intent.getIntArrayExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS);
            // LinkedHashMap keeps the order of the returned permissions, and each grant result is
            // matched to its permission by index.
            Map<String, Boolean> result = new LinkedHashMap<>(permissions.length);
            for (int i = 0; i < permissions.length; i++) {
                boolean isGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                result.put(permissions[i], isGranted);
            }

            return new ImageSourcePermissionAssertResult(source, result);
        }

        /**
         * Keeps the declared order of the source's permissions and returns an empty array when all
         * are granted.
         */
        public static String[] getMissingPermissions(Context ctx, ImageSource input) {
            final String[] perms = input.getRequiredPermissions();
            final List<String> missingPerms = new ArrayList<>(perms.length);
            for (String permission : perms) {
                if (ContextCompat.checkSelfPermission(ctx, permission) != PackageManager.PERMISSION_GRANTED) {
                    missingPerms.add(permission);
                }
            }

            final String[] missingPermsArray = new String[missingPerms.size()];
            missingPerms.toArray(missingPermsArray);
            return missingPermsArray;
        }
    }

    public static class ImageSourcePermissionAssertResult {

        public final ImageSource source;
        public final Map<String, Boolean> grantmap;

        public ImageSourcePermissionAssertResult(ImageSource source, Map<String, Boolean> grantmap) {
            this.source = source;
            this.grantmap = grantmap;
        }

        /**
         * An empty map counts as all granted.
         */
        public boolean areAllPermissionsGranted() {
            for (Boolean isGranted : grantmap.values()) {
                if (!isGranted) {
                    return false;
                }
            }

            return true;
        }

        public List<String> getDeniedPermissions() {
            final List<String> deniedPermissions = new LinkedList<>();

            for (Map.Entry<String, Boolean> e : grantmap.entrySet()) {
                if (!e.getValue()) {
                    deniedPermissions.add(e.getKey());
                }
            }

            return deniedPermissions;
        }

        /**
         * An empty map makes areAllPermissionsGranted return true and leaves getDeniedPermissions
         * empty.
         */
        public static ImageSourcePermissionAssertResult allGranted(ImageSource source) {
            return new ImageSourcePermissionAssertResult(source, Collections.emptyMap());
        }

        /**
         * One denied entry makes areAllPermissionsGranted return false. getDeniedPermissions then
         * lists that single entry, which names no requested permission.
         */
        public static ImageSourcePermissionAssertResult allDenied(ImageSource source) {
            return new ImageSourcePermissionAssertResult(source, Collections.singletonMap("", false));
        }
    }

}
