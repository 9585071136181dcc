/*
 * Moves track logs between the cache folder and Drive by name, with storage.fileIds giving each
 * name's Drive file id. Names are handled one at a time. A name that fails is printed and skipped
 * so the others still go. After the loop, one SessionRunnable is posted to handler whatever
 * happened to the individual names.
 */
package app.core;

import android.os.Handler;

import java.io.InputStream;
import java.util.List;

import model.JsonArray;
import model.JsonValue;
import model.XmlParser;

/**
 * Runs on the Drive executor. Kind 0 uploads the named local logs, then relists Drive; any other
 * kind downloads the named Drive logs into the cache folder, then reloads the logs. Both report
 * back on handler (SessionRunnable), which hides the spinner.
 */
public final class LogSyncTask implements Runnable {
    public final DriveMirrorManager storage;
    public final List<String> names;
    public final Handler handler;
    public final int kind;

    public LogSyncTask(DriveMirrorManager storage, List<String> names, Handler handler, int kind) {
        this.storage = storage;
        this.names = names;
        this.handler = handler;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            for (String name : names) {
                // A name whose log cannot be loaded from the cache folder is skipped without any
                // Drive call.
                JsonValue log = ConfigUtils.loadPlist(ResortApp.cacheDir, name);
                if (log == null) {
                    continue;
                }
                try {
                    // A name that already has an id in fileIds goes to DriveUploadCallable with
                    // that id. A name without one goes to TaskCallable kind 0 instead.
                    String fileId = storage.fileIds.get(name);
                    if (fileId != null) {
                        new DriveUploadCallable(storage, log, name, fileId).call();
                    } else {
                        new TaskCallable(storage, log, name, 0).call();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The flag and kind tell SessionRunnable which pass ended: true and 1 after uploads,
            // false and 0 after downloads.
            handler.post(new SessionRunnable(storage, new boolean[] { true }, 1));
        } else {
            for (String name : names) {
                String fileId = storage.fileIds.get(name);
                // The try-with-resources closes the media stream even when parsing throws.
                try (InputStream in = storage.drive.files().get(fileId).executeMediaAsInputStream()) {
                    JsonValue log = XmlParser.parse(in);
                    // Only a parsed array is written to the cache, so any other parsed value
                    // leaves that name's log untouched.
                    if (log instanceof JsonArray) {
                        ConfigUtils.writeObject(name, log);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            handler.post(new SessionRunnable(storage, new boolean[] { false }, 0));
        }
    }
}
