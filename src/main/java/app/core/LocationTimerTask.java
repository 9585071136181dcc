package app.core;

import com.welriria.app.LocationService;

import java.util.TimerTask;

/**
 * The location service's fix check. Every 10 s it hands the idle check (BackgroundTask kind 5,
 * which suspends tracking after the pref_suspend limit without a fix) to the main thread.
 */
public final class LocationTimerTask extends TimerTask {

    public final LocationService service;

    public LocationTimerTask(LocationService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.handler.post(new BackgroundTask(5));
    }
}
