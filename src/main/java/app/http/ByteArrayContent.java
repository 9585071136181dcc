/*
 * Wraps a byte array as a text/plain body for the Google HTTP client. Each getInputStream call
 * opens a fresh stream at the start of the same array, so a retried upload can resend the whole
 * body.
 */
package app.http;

import com.google.api.client.http.AbstractInputStreamContent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** A track log's bytes as the plain-text body of a Drive upload. */
public final class ByteArrayContent extends AbstractInputStreamContent {
    private final byte[] bytes;

    public ByteArrayContent(byte[] bytes) {
        super("text/plain");
        this.bytes = bytes;
    }

    @Override
    public long getLength() {
        return bytes.length;
    }

    @Override
    public boolean retrySupported() {
        return true;
    }

    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(bytes);
    }
}
