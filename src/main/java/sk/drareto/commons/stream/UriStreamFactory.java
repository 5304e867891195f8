/*
 * Opens streams for a fixed android Uri through the ContentResolver passed to openStream, so
 * callers must supply a usable resolver.
 */
package sk.drareto.commons.stream;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class UriStreamFactory implements StreamFactory {
    public final Uri uri;

    public UriStreamFactory(Uri uri) {
        this.uri = uri;
    }

    @Override
    public InputStream openStream(ContentResolver resolver) throws IOException {
        return resolver.openInputStream(uri);
    }
}
