/*
 * Runs GPS updates for the location tracker while the app tracks. A start command that finds the
 * service outside location foreground mode registers the tracker for updates with the 500 ms and
 * 20 m thresholds. When trackingMode has a bit of 0xc set, it also starts one 10-second repeating
 * timer task and moves the service to the foreground with a tracking notification. Destroying the
 * service unregisters the tracker and cancels the timer.
 */
package com.welriria.app;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.core.LocationTimerTask;
import app.core.LocationTracker;
import app.notify.NotificationHelper;

import java.util.Timer;

public class LocationService extends Service {
    public int minTimeMs = 0, minDistanceM = 0;
    public final Handler handler;
    public Timer timer;

    public LocationService() {
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        // The thresholds are set here, before any start command, so requestLocationUpdates in
        // onStartCommand always sees them.
        minTimeMs = 500;
        minDistanceM = 20;
    }

    @Override
    public final void onDestroy() {
        LocationTracker.getInstance().locationManager.removeUpdates(LocationTracker.getInstance());
        if (this.timer != null) {
            this.timer.cancel();
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (getForegroundServiceType() == ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION) {
            // already running in the foreground for location
            return START_STICKY;
        }
        LocationTracker.getInstance().locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMs, minDistanceM, LocationTracker.getInstance());

        if ((LocationTracker.getInstance().trackingMode & 0xc) != 0) {
            // Only one timer is created across repeated starts; lastFixTime is set to the current
            // time as it starts.
            if (this.timer == null) {
                this.timer = new Timer();
                LocationTracker.getInstance().lastFixTime = System.currentTimeMillis();
                this.timer.schedule(new LocationTimerTask(this), 10000, 10000);
            }

            NotificationHelper notificationHelper = NotificationHelper.getInstance();
            Notification notification =
                    notificationHelper.buildTrackingNotification("", "The app is actively using your location", 1, "");
            // Both branches use notification id 1, so each start reuses the same tracking
            // notification.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            }
            else
                startForeground(1, notification, 8);
        }

        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }


}
