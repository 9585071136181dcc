/*
 * Abstract base for a display mode that exposes a title, subtitle, views, a menu inflater and a
 * data-loading hook, with activate and deactivate forwarding to the subclass's onCreate and
 * onDestroy. The active field is set only through setActive and is kept apart from the abstract
 * isActive. A static helper restores today's track log into the shared LocationTracker.
 */
package app.core;

import android.view.MenuInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;

import model.JsonArray;

public abstract class StorageMode {
    public boolean active;
    public Object items;

    public StorageMode() {
        // The no-argument constructor starts items as an empty ArrayList, while the int
        // constructor leaves it null.
        items = new ArrayList<>();
    }

    public abstract View getContentView();

    public abstract MenuInflater getMenuInflater();

    public abstract CharSequence getSubtitle();

    public abstract CharSequence getTitle();

    public abstract void invalidate();

    public abstract boolean isActive();

    public abstract void loadData(JsonArray items, String selectedItem);

    public abstract void onCreate();

    public abstract void onDestroy();

    public abstract void setCustomView(View view);

    public abstract void setLayoutResource(int layoutId);

    public abstract void setTag(String tag);

    public abstract void setSubtitle(CharSequence subtitle);

    public abstract void setTitle(CharSequence tag);

    public abstract void setTitleResource(int resId);

    public abstract void setVisible(boolean visible);

    // Restores today's track log, reloads the logs and, if run logging is on, schedules the tracker.
    public static void refreshSelection() {
        String fileName = TrackLogManager.fileNameFor(new Date());
        JsonArray newTrack = (JsonArray) ConfigUtils.loadPlist(ResortApp.cacheDir, fileName);
        if (newTrack != null) {
            LocationTracker lt = LocationTracker.getInstance();
            lt.track = newTrack;
            lt.trackStart = new Date();
            // The tracker takes today's file only when it loads, with its start reset to now and
            // its next save time counted from that start.
            lt.nextSaveTime = ConfigUtils.saveTimeAfter(lt.trackStart);
        }
        TrackLogManager.INSTANCE.reloadLogs();
        LocationTracker tracker = LocationTracker.getInstance();
        // runLogEnabled defaults to false in getBooleanPref, so an unset key schedules nothing;
        // otherwise the runnable fires after two seconds.
        if (AppPreferences.getBooleanPref("runLogEnabled")) {
            tracker.handler.postDelayed(new LocationRunnable(tracker, 2), 2000L);
        }
    }

    public StorageMode(int i) {}

    /** Makes this the storage mode in use (onCreate). */
    public void activate() {
        onCreate();
    }

    /** Stops this storage mode (onDestroy). */
    public void deactivate() {
        onDestroy();
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
