/*
 * Contract for opening an InputStream on demand, given a ContentResolver that implementations may
 * use or ignore.
 */
package sk.drareto.commons.stream;

import android.content.ContentResolver;

import java.io.IOException;
import java.io.InputStream;

public interface StreamFactory {
    InputStream openStream(ContentResolver resolver) throws IOException;
}
