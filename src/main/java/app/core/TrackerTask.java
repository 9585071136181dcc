package app.core;

/** The tracker's delayed step under the name the storage mode schedules: runs {@link LocationRunnable}. */
public final class TrackerTask implements Runnable {

    private final LocationRunnable runnable;

    public TrackerTask(LocationTracker owner, int ordinal) {
        runnable = new LocationRunnable(owner, ordinal);
    }

    @Override
    public void run() {
        runnable.run();
    }
}
