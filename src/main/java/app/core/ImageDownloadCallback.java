package app.core;

import android.graphics.Bitmap;

import com.welriria.apis.IndexPath;

import java.io.File;
import java.io.FileOutputStream;

import results.ResultCallback;

/**
 * Keeps a downloaded image in the cache folder under fileName and tells the page showing it which
 * row to reload: kind 0 a contact image (ContactHelper.loadImage), kind 1 an event image
 * (EventsManager.loadEventImage). Until then the row shows the placeholder.
 */
public final class ImageDownloadCallback extends ResultCallback {
    public final String fileName;
    public final int index;
    public final IndexPath path;
    public final int kind;

    public ImageDownloadCallback(String fileName, int index, IndexPath path, int kind) {
        this.fileName = fileName;
        this.index = index;
        this.path = path;
        this.kind = kind;
    }

    @Override
    public void onSuccess(Object result) {
        try (FileOutputStream out = new FileOutputStream(new File(ResortApp.appContext.getCacheDir(), fileName))) {
            ((Bitmap) result).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        ResortApp.broadcastWithExtras(kind == 1 ? EventsManager.eventImageLoadedAction : ContactHelper.contactImageLoadedAction, index, path);
    }

    @Override
    public void onStatusError(int status) {
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
    }
}
