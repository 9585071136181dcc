/*
 * Uploads a JSON value as the new content and name of an existing Google Drive file. call
 * serializes the value into memory, wraps the bytes as upload content, and runs the Drive update
 * synchronously with execute(). It therefore blocks on the network and belongs on a background
 * thread, for example through an executor. Write and network failures surface as IOException to
 * whoever calls call().
 */
package app.core;

import com.google.api.services.drive.model.File;

import model.JsonValue;
import model.JsonWriter;
import app.http.ByteArrayContent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

public final class DriveUploadCallable implements Callable {

    public final DriveMirrorManager owner;
    public final JsonValue content;
    public final String name, fileId;

    public DriveUploadCallable(DriveMirrorManager manager, JsonValue c, String fName, String fId) {

        owner = manager;
        content = c;
        name = fName;
        fileId = fId;
    }

    @Override
    public Object call() throws IOException {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        JsonWriter.write(stream, content);
        byte[] bytes = stream.toByteArray();

        ByteArrayContent byteContent = new ByteArrayContent(bytes);

        File metadata = new File().setName(name);
        // Updates the file named by fileId in place rather than creating a new one; the result is
        // discarded, so call always returns null.
        owner.drive.files().update(fileId, metadata, byteContent).execute();

        return null;
    }
}
