package sk.drareto.commons.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.util.Size;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * Decodes a bitmap from openStream(), optionally downsampled and rotated by its Exif orientation.
 * Subclasses must return a fresh stream on every openStream call, because call() may open it up to
 * three times.
 */
public abstract class ImageLoadTask implements Callable<Bitmap> {

    private boolean allowExifRotate = true;

    private Size size = null;

    public ImageLoadTask(){}

    /**
     * Sets resize image size, which allows the image to be loaded in a more efficient way.
     * @param size The size to resize the image to. If null then image will not be resized.
     */
    public void setImageSize(Size size
    ) {
        this.size = size;
    }

    /**
     * If enabled, when loading, the image will be rotated using information from its Exif metadata.
     * Defaults to true (enabled).
     */
    public void setExifRotateEnabled(boolean val) {
        this.allowExifRotate = val;
    }

    public boolean isExifRotateEnabled() {
        return this.allowExifRotate;
    }

    protected abstract InputStream openStream() throws IOException;

    // smallest whole factor that makes the source fit within the target size
    protected int getSampleSize(Size src, Size dst) {
        // For example, 4000x3000 into 1000x1000 gives ratios 4.0 and 3.0, so the factor is 4 and
        // the decode is 1000x750. A source already within the target gives 1.
        final float widthRatio = ((float)src.getWidth()) / dst.getWidth();
        final float heightRatio = ((float)src.getHeight()) / dst.getHeight();

        return widthRatio > 1f || heightRatio > 1f ? (int)Math.ceil(Math.max(widthRatio, heightRatio)) : 1;
    }

    @Override
    public Bitmap call() throws IOException {
        Bitmap bmp;

        BitmapFactory.Options options = new BitmapFactory.Options();

        if (size != null) {
            // This bounds-only pass fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;

            InputStream is = openStream();
            BitmapFactory.decodeStream(is, null, options);
            is.close();

            options.inSampleSize = getSampleSize(new Size(options.outWidth, options.outHeight), size);
            options.inJustDecodeBounds = false;
        }

        // A new stream is needed because the bounds pass consumed the first one.
        InputStream is = openStream();
        bmp = BitmapFactory.decodeStream(is, null, options);
        is.close();

        // Exif is read from a third stream, and rotation is applied only on API 24 and later.
        if (allowExifRotate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            is = openStream();
            ExifInterface exif;
            try {
                exif = new ExifInterface(is);
            } finally {
                is.close();
            }

            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            if (exifOrientation != ExifInterface.ORIENTATION_NORMAL && exifOrientation != ExifInterface.ORIENTATION_UNDEFINED) {
                Matrix matrix = new Matrix();

                switch (exifOrientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.setRotate(90);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.setRotate(180);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        // Rotating by -90 equals rotating 270 degrees clockwise.
                        matrix.setRotate(-90);
                        break;
                }

                Bitmap out = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                // The source is recycled because only the rotated copy is returned.
                bmp.recycle();
                bmp = out;
            }

            // other orientations are not currently relevant/implemented
        }

        return bmp;
    }
}
