package app.core;

/**
 * Posted to the main thread while the day logs load (DispatchTask2 kind 1, every second log):
 * kind 0 broadcasts LOGS_UPDATED_ACTION, so that My Tracks shows the logs read so far.
 */
public final class RefreshTask implements Runnable {

    public final int kind;

    public RefreshTask(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            ResortApp.broadcastAction(TrackLogManager.LOGS_UPDATED_ACTION);
        }
    }
}
