package app.core;

import android.view.MenuInflater;
import android.view.View;

import model.JsonArray;

/**
 * The storage mode that keeps track logs on the device only: the logs are already written to the
 * cache folder, so saving and deleting add nothing.
 */
public final class LocalStorageMode extends StorageMode {
    public static LocalStorageMode instance;

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void loadData(JsonArray items, String selectedItem) {
    }

    @Override
    public void setTag(String tag) {
    }

    @Override
    public void onCreate() {
        active = true;
    }

    @Override
    public void onDestroy() {
        active = false;
    }

    @Override public View getContentView() { return null; }
    @Override public MenuInflater getMenuInflater() { return null; }
    @Override public CharSequence getSubtitle() { return null; }
    @Override public CharSequence getTitle() { return "This Device"; }
    @Override public void invalidate() { }
    @Override public void setCustomView(View view) { }
    @Override public void setLayoutResource(int layoutId) { }
    @Override public void setSubtitle(CharSequence subtitle) { }
    @Override public void setTitle(CharSequence tag) { }
    @Override public void setTitleResource(int resId) { }
    @Override public void setVisible(boolean visible) { }
}
