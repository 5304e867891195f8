/*
 * Loads a bitmap from a URI through a ContentResolver. A new stream is opened each time
 * ImageLoadTask's call asks for one: for bounds, for decoding and for the Exif read.
 */
package sk.drareto.commons.image;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class ImageUriLoadTask extends ImageLoadTask {

    private final ContentResolver resolver;
    public final Uri source;

    public ImageUriLoadTask(ContentResolver resolver, Uri source) {
        this.source = source;
        this.resolver = resolver;
    }

    public ImageUriLoadTask(Context ctx, Uri source) {
        this(ctx.getContentResolver(), source);
    }

    @Override
    protected InputStream openStream() throws IOException {
        return resolver.openInputStream(source);
    }
}
