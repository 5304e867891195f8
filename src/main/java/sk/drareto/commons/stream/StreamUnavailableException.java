/*
 * Checked exception signalling that no stream factory can be used, with an optional wrapped cause.
 */
package sk.drareto.commons.stream;

public class StreamUnavailableException extends Exception {
    public StreamUnavailableException(Throwable cause) {
        super("No source stream factory is available for usage", cause);
    }

    public StreamUnavailableException() {
        this(null);
    }
}
