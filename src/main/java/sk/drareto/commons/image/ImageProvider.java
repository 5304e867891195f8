/*
 * Decodes a bitmap from a stream factory, optionally under a pixel-area limit. retrieve combines
 * the instance's size limit with the subclass's stream factory, and readImageFrom is public for
 * callers that already hold a factory. A limited read opens the factory twice: once to read only
 * the bounds, then again to decode with a sample size.
 */
package sk.drareto.commons.image;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import sk.drareto.commons.IfamCommons;
import sk.drareto.commons.stream.StreamFactory;
import sk.drareto.commons.stream.StreamUnavailableException;

@Deprecated
public abstract class ImageProvider {

    private Dimension2i sizelimit = null;

    public Dimension2i getSizeLimit() {
        return sizelimit;
    }

    public void setSizeLimit(Dimension2i sizeLimit) {
        this.sizelimit = sizeLimit;
    }

    public abstract StreamFactory getSourceStreamFactory(Context ctx) throws StreamUnavailableException;

    public Bitmap retrieve(Context ctx) throws IOException, StreamUnavailableException {
        return readImageFrom(getSourceStreamFactory(ctx), ctx.getContentResolver(), sizelimit);
    }

    /**
     * Closes the stream after decoding. With inJustDecodeBounds set, the returned bitmap is null
     * and only outWidth and outHeight are filled.
     */
    private static Bitmap readRawImageFrom(StreamFactory factory, ContentResolver resolver,
                                                     BitmapFactory.Options options) throws IOException{
        InputStream is = factory.openStream(resolver);
        Bitmap bmp = BitmapFactory.decodeStream(is, null, options);
        is.close();

        return bmp;
    }

    private static Bitmap readSampledImageFrom(StreamFactory factory, ContentResolver resolver, Dimension2i sizelimit)
            throws IOException{

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        readRawImageFrom(factory, resolver, options);

        // Set on every limited read, sampled or not; RGB_565 uses two bytes per pixel instead of
        // the four used by ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // Compares areas, then takes the smaller per-axis integer ratio. For a 4000x3000 image and
        // a 1000x1000 limit, 12,000,000 exceeds 1,000,000, so the sample size is min(4, 3) = 3.
        if (options.outWidth * options.outHeight > sizelimit.width * sizelimit.height) {
            options.inSampleSize = Math.min(options.outWidth / sizelimit.width, options.outHeight / sizelimit.height);

            Log.i(IfamCommons.getLoggingTag(), String.format("Image size %dx%d exceeds maximum (%dx%d), sampling down by %d",
                    options.outWidth, options.outHeight, sizelimit.width, sizelimit.height, options.inSampleSize));
        }
        options.inJustDecodeBounds = false;

        Bitmap bmp = readRawImageFrom(factory, resolver, options);

        if (bmp == null) {
            throw new IOException("Reading image failed");
        }

        return bmp;
    }

    public static Bitmap readImageFrom(StreamFactory factory, ContentResolver resolver, Dimension2i maxsize) throws IOException {
        Bitmap bmp;

        // A null limit decodes at full size with default options.
        if (maxsize == null) {
            bmp = readRawImageFrom(factory, resolver, null);
        } else {
            bmp = readSampledImageFrom(factory, resolver, maxsize);
        }

        return bmp;
    }

}
