package app.core;

/** The Google Drive storage mode (CloudStorage) under the name most of the app uses; there is one. */
public final class DriveMirrorManager extends CloudStorage {

    public static DriveMirrorManager getInstance() {
        return instance instanceof DriveMirrorManager ? (DriveMirrorManager) instance : new DriveMirrorManager();
    }
}
