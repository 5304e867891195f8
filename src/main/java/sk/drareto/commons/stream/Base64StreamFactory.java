/*
 * Decodes Base64 input once, when the factory is constructed, and serves the decoded bytes as a
 * fresh in-memory stream on every openStream call; the ContentResolver argument is ignored.
 */
package sk.drareto.commons.stream;

import android.content.ContentResolver;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Base64StreamFactory implements StreamFactory {
    private final byte[] source;

    public Base64StreamFactory(String data, int flags) {
        // The String is converted to bytes with the platform default charset before it is decoded.
        this(data.getBytes(), flags);
    }

    public Base64StreamFactory(byte[] data, int flags) {
        source = Base64.decode(data, flags);
    }

    @Override
    public InputStream openStream(ContentResolver resolver) throws IOException {
        // No resources need to be closed :)
        return new ByteArrayInputStream(source);
    }
}
