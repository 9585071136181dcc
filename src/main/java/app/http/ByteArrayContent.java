package app.http;

/** A track log's bytes as the body of a Drive upload (the Google HTTP client's ByteArrayContent, plain text). */
public final class ByteArrayContent extends com.google.api.client.http.ByteArrayContent {
    public ByteArrayContent(byte[] bytes) {
        super("text/plain", bytes);
    }
}
