package app.core;

/**
 * The end of a log load on TrackLogManager's executor, run on the main thread. Kind 0 (the
 * season's logs, DispatchRunnable kind 3) computes seasonStats and broadcasts
 * SEASON_LOGS_UPDATED_ACTION; kind 1 (the chosen season's day logs, DispatchTask2 kind 1) computes
 * dayStats and broadcasts LOGS_UPDATED_ACTION.
 */
public final class DataLoadTask implements Runnable {

    public final TrackLogManager manager;
    public final int kind;

    public DataLoadTask(TrackLogManager manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            manager.seasonStats = TrackLogManager.computeDayStats(manager.seasonLogs);
            ResortApp.broadcastAction(TrackLogManager.SEASON_LOGS_UPDATED_ACTION);
        } else {
            manager.dayStats = TrackLogManager.computeDayStats(manager.dayLogs);
            ResortApp.broadcastAction(TrackLogManager.LOGS_UPDATED_ACTION);
        }
    }
}
