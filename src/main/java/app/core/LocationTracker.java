/*
 * Singleton that owns device location for the app: it switches tracking modes, records a GPS
 * track, shares position with a cloud group, detects lift rides and feeds the map controller
 * position and compass heading. trackingMode is a bit set (1 locate user, 4 record a track, 8
 * share; 12 tests for either of the last two). Bit 0x10 passed to updateTracking means switch off,
 * and startSharing, enableFlags, clearFlags, setActive and the broadcast handlers all route
 * through it. onLocationChanged appends 48-byte samples to track, which saveTrack writes out and
 * startNewTrack rolls over by day. Battery, Battery Saver and provider events call
 * suspendTracking, which stops everything or parks the running modes in pendingFlags for Resume.
 */
package app.core;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.graphics.drawable.IconCompat;

import callbacks.LocationConsumer;
import androidx.core.content.ContextCompat;
import dialog.AlertBuilder;
import app.dispatch.CancelListener;
import app.dispatch.ReceiverCallback;
import geo.LatLng;
import de.GridLocation;
import geo.SampleBuffer;
import android.location.LocationListener;
import app.notify.NotificationHelper;
import model.ConfigDictionary;
import model.DateValue;
import model.DataValue;
import model.JsonArray;
import model.NumberValue;
import shortcut.ShortcutBuilder;

import com.welriria.SNOWKING.R;
import com.welriria.apis.MapScrollViewController;
import com.welriria.app.LocationService;

import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;

public final class LocationTracker implements SensorEventListener, LocationListener {

    /**
     * Idle limits in seconds, indexed by the pref_suspend setting: 15, 30, 60 and 90 minutes, then
     * 0, which turns idle suspension off.
     */
    public static final int[] SUSPEND_INTERVALS = {
        15 * 60, 30 * 60, 60 * 60, 90 * 60, 0
    };

    /**
     * Battery fractions indexed by pref_stoplogs. Index 0 never suspends, because checkBattery
     * needs batteryLevel strictly below the minimum.
     */
    public static final float[] MIN_BATTERY_LEVELS = {0.0f, 0.1f, 0.2f, 0.3f, 0.4f};

    /**
     * getInstance creates it lazily, with no locking.
     */
    public static LocationTracker instance = null;

    /**
     * Each action is prefixed with the package name. onReceive matches Resume, Stop and Start, and
     * updateTracking broadcasts LOGGING_CHANGED_ACTION whenever recording turns on or off.
     */
    public static final String LOGGING_CHANGED_ACTION = ResortApp.packageName + ".loggingChanged";
    public static final String RESTORE_GPS_ACTION = ResortApp.packageName + ".restoreGPS";
    public static final String START_LOGGING_ACTION = ResortApp.packageName + ".startLogging";
    public static final String STOP_LOGGING_ACTION = ResortApp.packageName + ".stopLogging";
    public static final String MANAGE_LOGGING_ACTION = ResortApp.packageName + ".manageLogging";

    public final LocationManager locationManager;
    public final SensorManager sensorManager;
    public final ShortcutBuilder startShortcut;
    public final ShortcutBuilder resumeShortcut;
    public final ShortcutBuilder stopShortcut;
    /**
     * Taken from the resort settings' ceiling and floor. Fixes with altitude outside the open
     * interval between them are not recorded.
     */
    public final double maxAltitude;
    public final double minAltitude;

    public MapScrollViewController mapController;

    public int trackingMode;
    /**
     * Map point of the latest accurate fix. A zero or negative coordinate means the fix lies
     * outside the map.
     */
    public PointF lastPoint;
    public Location lastLocation;
    public int mapIndex;
    /**
     * Mode bits recorded by checkLocationAvailable just before it asks for fine-location
     * permission.
     */
    public int pendingRequest;
    /**
     * Set by requestLocation while availability is checked, since that check may prompt instead of
     * returning true.
     */
    public LocationListener pendingListener;
    public boolean sensorRegistered;
    /**
     * The group sharing currently goes to; switching sharing off resets it to 0.
     */
    public int activeShareGroup;
    /**
     * Group asked for by startSharing, or restored from savedShareGroup on Resume, and applied
     * when sharing turns on.
     */
    public int requestedGroup;
    /**
     * Holds the share group across a suspension so Resume can restore it. Stop and any fresh start
     * clear it.
     */
    public int savedShareGroup;
    public JsonArray track;
    public Date trackStart;
    public Date nextSaveTime;
    public ConfigDictionary currentLift;
    public double liftAltitude;
    /**
     * Track size when recording last turned on. Lift dwells that reach back before it get
     * confidence 50 instead of 100.
     */
    public int pointCountAtStart;
    /**
     * Modes parked by a suspension. Resume passes them back to updateTracking, while Stop and any
     * successful start clear them.
     */
    public int pendingFlags;
    public long lastSuspendCheck;
    /**
     * Time of the latest fix that landed on the map. BackgroundTask id 5 compares it with the idle
     * limit.
     */
    public long lastFixTime;
    /**
     * Starts at full, so the checkBattery call in the constructor cannot suspend anything.
     */
    public float batteryLevel = 1.0f;
    public float minBatteryLevel;
    /** The mode bits whose start battery saver blocked, recorded when its Battery Settings is pressed. */
    public int batterySaverMode;
    public Location lastRecordedLocation;
    public LatLng lastLocationSample;
    public Display display;
    public final Handler handler;
    /**
     * Reused decoder for reading stored samples back during lift detection. Its timestamp holds
     * the decoded sample's time.
     */
    public final SampleBuffer sampleBuffer = new SampleBuffer();
    public int lastLiftIndex;
    /**
     * suspendCheck is posted while sharing is on and removed when sharing stops. locateTimeout is
     * re-posted 30 s after each locate request.
     */
    public final LocationRunnable suspendCheck = new LocationRunnable(this, 0);
    public final LocationRunnable locateTimeout = new LocationRunnable(this, 1);

    /**
     * getInstance calls this on first use. It registers for battery and Battery Saver broadcasts,
     * reads the battery minimum, builds the three launcher shortcuts and reads the altitude
     * limits.
     */
    public LocationTracker() {
        ReceiverCallback batteryInfo = new ReceiverCallback(this, 9);
        locationManager = (LocationManager) ResortApp.appContext.getSystemService("location");
        sensorManager = (SensorManager) ResortApp.appContext.getSystemService("sensor");
        lastLocationSample = new LatLng();
        if (ResortApp.hostActivity != null) {
            display = ((WindowManager) ResortApp.hostActivity.getSystemService("window")).getDefaultDisplay();
        }
        handler = new Handler(Looper.getMainLooper());
        IntentFilter intent = new IntentFilter("android.intent.action.BATTERY_CHANGED");
        intent.addAction("android.os.action.POWER_SAVE_MODE_CHANGED");
        ResortApp.appContext.registerReceiver(batteryInfo, intent);
        // The minimum is applied before the first checkBattery call, so the check uses the saved
        // setting.
        int savedIndex = AppPreferences.getNumericStringPrefIntValue("pref_stoplogs");
        minBatteryLevel = MIN_BATTERY_LEVELS[savedIndex];
        checkBattery();
        if (ResortApp.cloudEnabled) {
            // Referencing INSTANCE forces DwellManager's class to initialise when cloud sync is
            // enabled.
            DwellManager dwellManager = DwellManager.INSTANCE;
        }
        Context context = ResortApp.appContext;
        String scheme = ResortApp.getStringByName("app_urlScheme");
        // The Start and Resume shortcuts open the same start_tracking deep link and differ only in
        // id and label.
        Intent startIntent = new Intent("android.intent.action.VIEW",
                Uri.parse((scheme + "://shortcut/start_tracking")));
        ShortcutBuilder builder = new ShortcutBuilder();
        builder.context = context;
        builder.id = "id2";
        builder.label = "Start Tracking";
        builder.icon = IconCompat.createWithResource(context, R.drawable.location);
        builder.intents = new Intent[]{startIntent};
        // Each builder must have a label and at least one intent before it is kept. Otherwise
        // construction throws IllegalArgumentException, rather than failing later when shortcuts
        // are published.
        if (TextUtils.isEmpty(builder.label)) {
            throw new IllegalArgumentException("Shortcut must have a non-empty label");
        }
        Intent[] intents = builder.intents;
        if (intents == null || intents.length == 0) {
            throw new IllegalArgumentException("Shortcut must have an intent");
        }
        startShortcut = builder;

        Context resumeContext = ResortApp.appContext;
        ShortcutBuilder resumeBuilder = new ShortcutBuilder();
        resumeBuilder.context = resumeContext;
        resumeBuilder.id = "id3";
        resumeBuilder.label = "Resume Tracking";
        resumeBuilder.icon = IconCompat.createWithResource(resumeContext, R.drawable.location);
        resumeBuilder.intents = new Intent[]{new Intent(
                "android.intent.action.VIEW",
                Uri.parse((scheme + "://shortcut/start_tracking")))};
        if (TextUtils.isEmpty(resumeBuilder.label)) {
            throw new IllegalArgumentException("Shortcut must have a non-empty label");
        }
        Intent[] resumeIntents = resumeBuilder.intents;
        if (resumeIntents == null || resumeIntents.length == 0) {
            throw new IllegalArgumentException("Shortcut must have an intent");
        }
        resumeShortcut = resumeBuilder;

        Context stopContext = ResortApp.appContext;
        ShortcutBuilder stopBuilder = new ShortcutBuilder();
        stopBuilder.context = stopContext;
        stopBuilder.id = "id4";
        stopBuilder.label = "Stop Tracking";
        stopBuilder.icon = IconCompat.createWithResource(stopContext, R.drawable.location_slash);
        stopBuilder.intents = new Intent[]{new Intent(
                "android.intent.action.VIEW",
                Uri.parse((scheme + "://shortcut/stop_tracking")))};
        if (TextUtils.isEmpty(stopBuilder.label)) {
            throw new IllegalArgumentException("Shortcut must have a non-empty label");
        }
        Intent[] stopIntents = stopBuilder.intents;
        if (stopIntents == null || stopIntents.length == 0) {
            throw new IllegalArgumentException("Shortcut must have an intent");
        }
        stopShortcut = stopBuilder;

        ConfigDictionary apiConfig = ResortApp.resortApi.settings;
        // The casts expect floor and ceiling to be numeric entries. A missing or non-numeric entry
        // throws here and aborts construction.
        minAltitude = ((NumberValue) apiConfig.get("floor")).value;
        maxAltitude = ((NumberValue) apiConfig.get("ceiling")).value;
    }

    public static LocationTracker getInstance() {
        if (instance == null) {
            LocationTracker tracker = new LocationTracker();
            instance = tracker;
        }
        return instance;
    }

    /**
     * Mode 2 (a stop) offers only OK, wired to the Stop action. Any other mode (a suspension)
     * offers Resume and Stop.
     */
    public static void showTrackingAlert(int mode, String title, String message) {
        if (mode == 2) {
            ResortApp.showTrackingAlert(title, message, "OK", null, STOP_LOGGING_ACTION, null);
        } else {
            ResortApp.showTrackingAlert(title, message, "Resume", "Stop", RESTORE_GPS_ACTION, STOP_LOGGING_ACTION);
        }
    }

    /**
     * Acts only while recording or sharing is on. With minBatteryLevel 0.2 and a level of 0.15,
     * the text reads "below 20%". Because that text contains "Battery", suspendTracking stops
     * every mode instead of parking them.
     */
    public final void checkBattery() {
        if ((trackingMode & 12) > 0 && batteryLevel < minBatteryLevel) {
            suspendTracking(
                    String.format(
                            "Battery level is below %.0f%%. To set the minimum battery level for tracking or sharing go to app Settings.",
                            minBatteryLevel * 100.0F));
        }
    }

    /**
     * The tracker's broadcasts: battery level and battery saver (from its own receiver), and the
     * Resume, Stop and Start buttons of the tracking notification and alert (from the activity's).
     * Resume restarts the suspended modes, Stop ends tracking and sharing with nothing left to
     * resume.
     */
    public final void onReceive(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            // Divides level by scale to get a fraction, with scale defaulting to 100 when absent;
            // e.g. level 45 gives 0.45.
            batteryLevel = intent.getIntExtra("level", 0) / (float) intent.getIntExtra("scale", 100);
            checkBattery();
        } else if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(action)) {
            PowerManager powerManager = (PowerManager) ResortApp.appContext.getSystemService("power");
            // Suspends only when Battery Saver is on and also restricts location, i.e. the
            // location power save mode is above 0.
            if ((trackingMode & 12) > 0 && powerManager.isPowerSaveMode() && powerManager.getLocationPowerSaveMode() > 0) {
                suspendTracking("Battery Saver is on. Tracking and sharing updates are not available when Battery Saver is on.");
            }
        } else if (RESTORE_GPS_ACTION.equals(action)) {
            // Removes the suspension notification (id 3) first. If nothing was parked,
            // pendingFlags is 0 and updateTracking returns at once.
            NotificationHelper.getChannelManager().cancel(3);
            requestedGroup = savedShareGroup;
            updateTracking(pendingFlags);
        } else if (STOP_LOGGING_ACTION.equals(action)) {
            NotificationHelper.getChannelManager().cancel(3);
            // Clearing the parked modes and the saved group first leaves nothing to resume. 31
            // then switches every mode off.
            pendingFlags = 0;
            savedShareGroup = 0;
            updateTracking(31);
        } else if (START_LOGGING_ACTION.equals(action)) {
            // The Start action belongs to notification 4.
            NotificationHelper.getChannelManager().cancel(4);
            updateTracking(4);
        }
    }

    /**
     * Saves the current track, then replaces it only when ConfigUtils.isSameDay reports trackStart
     * on another day. Otherwise the same track keeps growing. onLocationChanged calls this once a
     * fix passes nextSaveTime.
     */
    public final void startNewTrack() {
        saveTrack();
        if (!ConfigUtils.isSameDay(null, trackStart)) {
            track = new JsonArray(200);
            trackStart = new Date();
            nextSaveTime = ConfigUtils.nextDay(trackStart);
            ResortApp.broadcastAction(TrackLogManager.LOGS_UPDATED_ACTION);
        }
    }

    /**
     * Does nothing for a missing or empty track. Otherwise it writes the log under a name built
     * from trackStart, passes it to the active storage mode and records it with TrackLogManager.
     */
    public final void saveTrack() {
        JsonArray data;
        String name;
        TrackLogManager manager;

        if ((track == null) || (track.items.size() <= 0)) {
            return;
        }
        manager = TrackLogManager.INSTANCE;
        data = track;
        name = TrackLogManager.fileNameFor(this.trackStart);
        ConfigUtils.writeLog(name, data);
        StorageMode storage = ResortApp.storageMode;
        if (storage != null && storage.active) {
            storage.loadData(data, name);
        }
        manager.saveLog(track, trackStart);
    }

    /**
     * Answers at once from the cached fix when any mode is on. Otherwise it asks for a one-shot
     * GPS fix if location is usable. requestType -1 matches no mode, so under Battery Saver it
     * always prompts rather than being let through.
     */
    public final void requestLocation(LocationListener callback, boolean shouldPrompt) {
        if (this.trackingMode > 0 && this.lastLocation != null) {
            callback.onLocationChanged(this.lastLocation);
        } else {
            pendingListener = callback;
            boolean ready = checkLocationAvailable(-1, shouldPrompt);
            if (ready) {
                requestCurrentLocation(callback, shouldPrompt);
            }
        }
    }

    /**
     * getCurrentLocation delivers a single fix on the main executor through LocationConsumer. The
     * spinner is shown only for prompted requests.
     */
    public final void requestCurrentLocation(LocationListener callback, boolean shouldPrompt) {
        if (shouldPrompt) {
            ResortApp.showSpinner("Finding Location\u2026");
        }
        Executor executor = ResortApp.appContext.getMainExecutor();
        LocationConsumer callbackBridge = new LocationConsumer(callback, 1);
        locationManager.getCurrentLocation("gps", null, executor, callbackBridge);
    }

    /**
     * Returns true only with a host activity, GPS enabled, fine-location permission and no Battery
     * Saver location restriction; requestType 1 is allowed even under that restriction. In every
     * other case it returns false, showing the matching dialog or permission request only when
     * prompt is set.
     */
    public final boolean checkLocationAvailable(int requestType, boolean prompt) {
        if (ResortApp.hostActivity == null) {
            return false;
        } else if (locationManager.isProviderEnabled("gps")
                && ContextCompat.checkSelfPermission(ResortApp.appContext, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            PowerManager powerManager = (PowerManager)
                    ResortApp.appContext.getSystemService("power");
            int powerMode = powerManager.getLocationPowerSaveMode();
            // Taken together, the two tests reduce to powerMode <= 0: a location power save mode
            // of 0 means no restriction, whether or not Battery Saver is on.
            if (!powerManager.isPowerSaveMode() || powerMode <= 0) {
                if (powerMode <= 0) {
                    return true;
                }
            }
            if (requestType == 1) {
                return true;
            }
            if (prompt) {
                AlertBuilder builder =
                        new AlertBuilder(ResortApp.hostActivity, R.style.DialogTheme);
                builder.params.iconId = R.drawable.ic_dialog_alert;
                AlertBuilder titled = builder.setTitle("Battery Saver is On");
                titled.params.message = "Tracking and sharing updates are not available when Battery Saver is on.";
                titled.params.iconId = R.mipmap.ic_launcher;
                // BatterySaverListener receives requestType, so the blocked modes can be recorded
                // when Battery Settings is pressed.
                titled.setPositiveButton("Battery Settings", new BatterySaverListener(this, requestType));
                titled.setNegativeButton("Cancel", new CancelListener(2));
                ResortApp.hostActivity.showDialog(builder.create(), "GPSAlert", false, true);
                // Running modes are switched off too, since they get no updates while the
                // restriction lasts.
                updateTracking(31);
                return false;
            }
        } else if (prompt) {
            if (!locationManager.isProviderEnabled("gps")) {
                AlertBuilder builder =
                        new AlertBuilder(ResortApp.hostActivity, R.style.DialogTheme);
                builder.params.iconId = R.drawable.ic_dialog_alert;
                AlertBuilder titled = builder.setTitle("Location Services Are Disabled");
                titled.params.message = "Please go to your device Settings to enable Location Services.";
                titled.params.iconId = R.mipmap.ic_launcher;
                titled.setPositiveButton("Settings\u2026", new CancelListener(1));
                titled.setNegativeButton("Cancel", new CancelListener(2));
                ResortApp.hostActivity.showDialog(builder.create(), "GPSAlert", false, true);
                return false;
            }
            // GPS is enabled in this branch, so missing permission is the cause. The requested
            // modes are remembered before the system prompt.
            pendingRequest = requestType;
            ResortApp.hostActivity.requestPermission("android.permission.ACCESS_FINE_LOCATION");
            return false;
        }
        // Reached without prompting, or under a Battery Saver restriction when prompt is false.
        return false;
    }

    /**
     * Single place that changes trackingMode. With 0x10 the listed bits are cleared and their side
     * effects undone. Without it, bits are added only after checkLocationAvailable passes, and
     * LocationService is started. Afterwards the bits that changed drive the tracking alert,
     * shortcuts and the LOGGING_CHANGED broadcast, and the map controller gets the new and old
     * modes. 31 (0x10 | 0xF) switches everything off.
     */
    public final void updateTracking(int newModes) {
        if (newModes <= 0) {
            return;
        }
        int prevMode = this.trackingMode;
        SensorManager sensors = this.sensorManager;
        ShortcutBuilder stop = this.stopShortcut;
        LocationRunnable suspendCheck = this.suspendCheck;
        Handler handler = this.handler;
        // Bit 0x10 asks for the given modes to be turned off instead of on.
        if ((newModes & 16) != 0) {
            // Drops the 0x10 marker, e.g. 0x14 becomes 4.
            int updatedMode = newModes & 0xFFFFFFEF;
            if ((newModes & 4) != 0) {
                saveTrack();
                if (ResortApp.resortApi.shortcutsEnabled) {
                    // If recording was parked by a suspension, Resume and Stop shortcuts are
                    // published; otherwise only Start. runLogEnabled likewise stays true only for
                    // parked recording.
                    if ((pendingFlags & 4) != 0) {
                        ResortApp.addShortcuts(resumeShortcut, stop);
                    } else {
                        ResortApp.addShortcuts(startShortcut);
                    }
                }
                AppPreferences.putBoolean("runLogEnabled",
                        (pendingFlags & 4) != 0);
                // Ends any lift ride in progress so it isn't carried into later samples.
                currentLift = null;
            }
            if ((newModes & 8) != 0) {
                activeShareGroup = 0;
                handler.removeCallbacks(suspendCheck);
                // Passing null stops cloud location sharing.
                CloudApi.getInstance().syncLocationSharing(null);
            }
            // Clears only the requested bits: trackingMode 0xC with updatedMode 4 leaves 8.
            trackingMode = (~updatedMode) & trackingMode;
            if (trackingMode == 0) {
                ResortApp.appContext.stopService(
                        new Intent(ResortApp.appContext, LocationService.class));
                // The orientation listener is released once everything is off.
                if (sensorRegistered) {
                    sensors.unregisterListener(this);
                }
            }
        } else if (checkLocationAvailable(newModes, true)) {
            // A successful start discards parked modes, so a later Resume cannot revive stale
            // ones.
            pendingFlags = 0;
            savedShareGroup = 0;
            // Cached fixes are dropped only when coming from fully off, so modes already running
            // keep their last position.
            if (this.trackingMode == 0) {
                lastRecordedLocation = null;
                lastLocation = null;
            }
            ResortApp.appContext.startService(
                    new Intent(ResortApp.appContext, LocationService.class));
            this.trackingMode |= newModes;
            if ((newModes & 1) != 0) {
                Sensor orientationSensor = sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION);
                sensorRegistered = sensors.registerListener(
                        this, orientationSensor, SensorManager.SENSOR_DELAY_UI);
                LocationRunnable locateTimeout = this.locateTimeout;
                // Removing before postDelayed keeps a single pending 30 s timeout when the user is
                // located repeatedly.
                handler.removeCallbacks(locateTimeout);
                handler.postDelayed(locateTimeout, 30000L);
                ResortApp.logGpsEvent("GPS: Locate User");
            }
            if ((newModes & 8) != 0) {
                activeShareGroup = this.requestedGroup;
                // hasCallbacks keeps a single suspendCheck loop even if sharing is started again.
                if (!handler.hasCallbacks(suspendCheck)) {
                    handler.post(suspendCheck);
                    ResortApp.logGpsEvent("GPS: Start Sharing");
                }
                CloudApi.getInstance().syncLocationSharing(CloudApi.getInstance().findGroupById(activeShareGroup));
            }
            // An existing track is kept, so stopping and restarting recording appends to it until
            // startNewTrack replaces it.
            if ((newModes & 4) != 0 && track == null) {
                track = new JsonArray(200);
                trackStart = new Date();
                nextSaveTime = ConfigUtils.nextDay(trackStart);
            }
            this.updateMapPoint();
            checkBattery();
        }

        // diff holds only the bits that really changed, so restarting a running mode shows no
        // alert and sends no broadcast.
        int diff = trackingMode ^ prevMode;
        if ((diff & 4) != 0) {
            if ((trackingMode & 4) != 0) {
                AppPreferences.putBoolean("runLogEnabled", true);
                // The alert text follows pref_suspend: index 1 (1800 s) gives "more than 30 min",
                // and index 4 (0 s) gives the reminder to turn tracking off.
                int intervalKey = AppPreferences.getNumericStringPrefIntValue("pref_suspend");
                int idleLimitSeconds = SUSPEND_INTERVALS[intervalKey];
                String body;
                if (idleLimitSeconds > 0) {
                    body = String.format(
                            "The app is recording your position continuously.\n\nTracking will be suspended if you are stationary for more than %d min.\n\nSee \"Important Tips on Tracking.\"",
                            idleLimitSeconds / 60);
                } else {
                    body = "The app is recording your position continuously.\n\nBe sure to turn off tracking when you are finished.\n\nSee \"Important Tips on Tracking.\"";
                }
                ResortApp.showTrackingAlert("Tracking is Active", body, "OK", null, null, null);
                // track is non-null here because starting recording creates it above. The current
                // size marks where this session's samples begin.
                pointCountAtStart = track.items.size();
                lastPoint = null;
                if (ResortApp.resortApi.shortcutsEnabled) {
                    ResortApp.addShortcuts(stop);
                }
                ResortApp.logGpsEvent("GPS: Start Tracking");
            }
            // Sent on both start and stop of recording.
            ResortApp.broadcastAction(LOGGING_CHANGED_ACTION);
        }

        MapScrollViewController mapCtrl = mapController;
        if (mapCtrl != null) {
            mapCtrl.runModeChanged(trackingMode, prevMode);
        }
    }

    /**
     * Shares to the group when CloudApi knows it (8). An unknown id yields 24 (0x10 | 8), which
     * switches sharing off instead.
     */
    public final void startSharing(int groupId) {
        requestedGroup = groupId;
        int mode = (CloudApi.getInstance().findGroupById(groupId) != null) ? 8 : 24;
        updateTracking(mode);
    }

    /**
     * Parks the given modes that are currently on; the 0xE mask leaves out bit 1. E.g. flags 14
     * with trackingMode 5 gives 4, which is added to pendingFlags and switched off so Resume can
     * restore it. Returns early when none of the modes is on.
     */
    public final void enableFlags(int flags) {
        int activeFlags = flags & (trackingMode & 0xe);
        if (activeFlags == 0) {
            return;
        }
        if ((activeFlags & 8) > 0) {
            // Saved before switching off, because that zeroes activeShareGroup.
            savedShareGroup = activeShareGroup;
        }
        int prevPending = pendingFlags;
        pendingFlags = prevPending | activeFlags;
        updateTracking(activeFlags | 0x10);
    }

    /**
     * The title is chosen before any mode changes, since updateTracking and enableFlags clear the
     * bits it reads. Reasons containing "Battery" or "disabled" stop everything (id 2, OK only).
     * Any other reason parks the modes for Resume (id 3). The app shows an alert in the foreground
     * and otherwise a notification with the same id.
     */
    public final void suspendTracking(String reason) {
        String titleTemplate;
        int notifyId;
        String suspendState;

        int tracking = (trackingMode & 4);
        int sharing = (trackingMode & 8);
        // When neither bit is set, the sharing wording is used.
        if (tracking <= 0 || sharing <= 0) {
            if (tracking > 0) {
                titleTemplate = "Tracking was %s at %s";
            } else {
                titleTemplate = "Location sharing was %s at %s";
            }
        } else {
            titleTemplate = "Tracking & sharing were %s at %s";
        }

        if (reason.contains("Battery") || reason.contains("disabled")) {
            updateTracking(31);
            suspendState = "stopped";
            notifyId = 2;
        } else {
            enableFlags(14);
            suspendState = "suspended";
            notifyId = 3;
        }
        String formatted = DateFormat
                .getTimeInstance(DateFormat.SHORT, Locale.getDefault())
                .format(new Date());
        // e.g. "Tracking was suspended at " followed by the short local time.
        String statusText = String.format(titleTemplate, suspendState, formatted);
        if (ResortApp.inForeground) {
            showTrackingAlert(notifyId, statusText, reason);
            return;
        }
        NotificationHelper.getInstance();
        Notification notification =
            NotificationHelper.buildTrackingNotification(
                "Tracking/Sharing Suspended", statusText, notifyId, reason);
        NotificationHelper.getChannelManager().notify(notifyId, notification);
    }

    /**
     * Needs a controller, a fix and bit 1 or 2 on. If the controller shows a different map from
     * the one the fix was placed on, the stored coordinate is projected onto that map. A zero
     * coordinate there falls back to lastPoint on its own map.
     */
    public final void updateMapPoint() {
        MapScrollViewController controller = mapController;
        if (controller == null
                || lastLocation == null
                || (trackingMode & 3) <= 0) {
            return;
        }
        if (mapIndex != controller.mapIndex()) {
            PointF point = ResortApp.resortApi.mapPointFor(lastLocationSample, mapController.mapIndex());
            if (point.x != 0.0f
                    && point.y != 0.0f) {
                MapScrollViewController next = mapController;
                next.newPoint(point, next.mapIndex(), lastLocation);
                return;
            }
        }
        PointF point = lastPoint;
        if (point != null) {
            mapController.newPoint(point, mapIndex, lastLocation);
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Ignores mock fixes and any with accuracy of 30 m or worse. An on-map fix updates lastFixTime
     * and, while recording within the altitude bounds, is stored, with lift detection outside
     * summer. Every fix accepted by the accuracy test refreshes the map point.
     */
    @Override
    public final void onLocationChanged(Location location) {
        SampleBuffer sampleBuffer = this.sampleBuffer;
        boolean isMock = location.isMock();
        if (location.getAccuracy() < 30.0
                && !isMock) {
            LatLng coordinate = new LatLng(location);
            lastLocationSample = coordinate;
            GridLocation mapPoint = ResortApp.resortApi.locateGrid(coordinate);
            lastLocation = location;
            mapIndex = mapPoint.gridRef;
            lastPoint = mapPoint.point;
            // Positive coordinates mean the fix lies on the resort map. Off-map fixes still update
            // lastLocation, but they are not recorded and leave lastFixTime unchanged.
            if (lastPoint.x > 0.0f
                    && lastPoint.y > 0.0f) {
                if ((trackingMode & 4) > 0
                        && track != null
                        && location.getAltitude() > minAltitude
                        && location.getAltitude() < maxAltitude) {
                    AppPreferences.putDate("runTrackCheck", new Date());
                    if (track.items.size() > 0) {
                        // A fix at exactly the same coordinates as the last recorded one replaces
                        // that sample instead of adding a duplicate.
                        if (lastRecordedLocation != null
                                && location.getLongitude() == lastRecordedLocation.getLongitude()
                                && location.getLatitude() == lastRecordedLocation.getLatitude()) {
                            JsonArray track = this.track;
                            track.remove(track.items.size() - 1);
                        }
                        // Runs only outside summer. Exceptions from decoding or lookups are caught
                        // here, so the sample is still recorded below.
                        if (!ResortApp.resortApi.summer) {
                            try {
                                int lastIndex = this.track.items.size() - 1;
                                // Decodes the newest stored sample to get the time the walk back
                                // starts from.
                                sampleBuffer.decode((DataValue) this.track.get(lastIndex));
                                if (currentLift == null) {
                                    ConfigDictionary liftEntry = LiftStatus.getInstance().findLift(location.getLongitude(), location.getLatitude());
                                    if (liftEntry != null) {
                                        double dwellStart = sampleBuffer.timestamp;
                                        // Walk back while samples are at least 10 s apart to find when the dwell began.
                                        while (--lastIndex >= 0) {
                                            sampleBuffer.decode((DataValue) this.track.get(lastIndex));
                                            double nextStart = sampleBuffer.timestamp;
                                            // E.g. times 100, 85, 72, 66: gaps of 15 and 13
                                            // continue, the gap of 6 stops, and dwellStart becomes
                                            // 72.
                                            if (dwellStart - nextStart < 10.0) {
                                                break;
                                            }
                                            dwellStart = nextStart;
                                        }
                                        currentLift = new ConfigDictionary();
                                        currentLift.put("lift_id", liftEntry);
                                        currentLift.put("dwellEnter", new NumberValue(dwellStart));
                                        ConfigDictionary liftRecord = currentLift;
                                        // lastIndex is where the walk stopped (-1 if it ran past
                                        // the first sample). Below pointCountAtStart, the dwell
                                        // may reach into an earlier session, so confidence drops
                                        // to 50.
                                        int confidence = lastIndex < pointCountAtStart ? 50 : 100;
                                        liftRecord.put("confidence", new NumberValue(confidence));
                                        liftAltitude = location.getAltitude();
                                    }
                                } else {
                                    ConfigDictionary liftEntry = LiftStatus.getInstance().findLift(location.getLongitude(), location.getLatitude());
                                    if (liftEntry != null) {
                                        ConfigDictionary liftRecord = currentLift;
                                        // Reference comparison: a different lift record switches
                                        // the ride and resets its base altitude.
                                        if (liftEntry != liftRecord.get("lift_id")) {
                                            liftRecord.put("lift_id", liftEntry);
                                            liftAltitude = location.getAltitude();
                                        }
                                    } else if (location.getAltitude() < liftAltitude - 10.0) {
                                        currentLift = null;
                                    } else if (location.getAltitude() > liftAltitude
                                            && LiftStatus.getInstance().findLiftExit(location.getLongitude(), location.getLatitude()) != null) {
                                        ConfigDictionary liftRecord = currentLift;
                                        long millis = location.getTime();
                                        SimpleDateFormat dateFormat = DateValue.dateFormat;
                                        // Seconds since 2001-01-01T00:00:00Z.
                                        liftRecord.put("time_of_exit", new NumberValue((millis - 978307200000L) / 1000.0));
                                        if (ResortApp.cloudEnabled) {
                                            DwellManager.INSTANCE.onDwell(currentLift);
                                        }
                                        currentLift = null;
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                    // The rollover check comes before adding, so when startNewTrack replaces the
                    // track, this fix starts the new one.
                    if (location.getTime() > nextSaveTime.getTime()) {
                        startNewTrack();
                    }
                    JsonArray track = this.track;
                    SampleBuffer sample = new SampleBuffer(0);
                    sample.position = new LatLng();
                    // Six big-endian doubles (48 bytes): epoch seconds, latitude, longitude,
                    // altitude, horizontal and vertical accuracy.
                    DoubleBuffer buffer = ByteBuffer.wrap(sample.bytes = new byte[48]).asDoubleBuffer();
                    long millis = location.getTime();
                    SimpleDateFormat dateFormat = DateValue.dateFormat;
                    buffer.put(0, (millis - 978307200000L) / 1000.0);
                    buffer.put(1, location.getLatitude());
                    buffer.put(2, location.getLongitude());
                    buffer.put(3, location.getAltitude());
                    buffer.put(4, location.getAccuracy());
                    buffer.put(5, location.getVerticalAccuracyMeters());
                    track.add(sample);
                    // Every 25th sample triggers an intermediate save, at 25, 50, 75 points and so
                    // on.
                    if (this.track.items.size() % 25 == 0) {
                        TrackLogManager.INSTANCE
                                .saveLog(this.track, this.trackStart);
                    }
                    // Used by the next fix to detect an unchanged position.
                    lastRecordedLocation = lastLocation;
                }
                lastFixTime = location.getTime();
            }
            updateMapPoint();
        }
    }

    @Override
    public final void onProviderDisabled(String provider) {
        // The reason contains "disabled", so suspendTracking stops every mode instead of parking
        // them.
        if (provider.equals("gps")
                && (trackingMode & 12) > 0) {
            suspendTracking("Location services are disabled. Please go to your device Settings to enable Location Services.");
        }
    }

    @Override
    public final void onProviderEnabled(String provider) {}

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Type 3 is the orientation sensor, and values[0] is its azimuth. Display rotations 1, 2
        // and 3 shift it by +90, +180 and -90 so the heading follows the screen; e.g. azimuth 30
        // at rotation 1 gives 120. The result is not wrapped into 0–360.
        if (mapController != null
                && event.sensor.getType() == 3
                && display != null) {
            float heading = event.values[0];
            switch (display.getRotation()) {
                case 1:
                    heading += 90.0f;
                    break;
                case 2:
                    heading += 180.0f;
                    break;
                case 3:
                    heading -= 90.0f;
                    break;
            }
            mapController.newHeading(heading);
        }
    }

    /** Switches the given mode bits off: updateTracking with 0x10 set (31 stops every mode). */
    public final void clearFlags(int flags) {
        updateTracking(flags | 0x10);
    }

    /** The battery level the settings chose (pref_stoplogs); applyStopLogs makes it the minimum. */
    public float stopLogsDelay;

    /**
     * checkBattery runs at once, so raising the minimum above the current level suspends straight
     * away while recording or sharing is on.
     */
    public final void applyStopLogs() {
        minBatteryLevel = stopLogsDelay;
        checkBattery();
    }

    /** Tracking on (all tracking modes) or off, as the dialog buttons ask. */
    public final void setActive(android.content.Context context, boolean active) {
        // Passes only bit 4: true turns recording on, and false sends 20 (4 | 16) to switch it
        // off.
        updateTracking(active ? 4 : 4 | 16);
    }
}
