/*
 * Opens a new stream from a fixed java.net.URL each time openStream is called, without using the
 * ContentResolver argument.
 */
package sk.drareto.commons.stream;

import android.content.ContentResolver;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class URLStreamFactory implements StreamFactory {
    public final URL url;

    public URLStreamFactory(URL url) {
        this.url = url;
    }

    @Override
    public InputStream openStream(ContentResolver resolver) throws IOException {
        return url.openStream();
    }
}
