/*
 * One class serves several callback roles, chosen by the type passed at construction, which also
 * fixes how payload is cast. Types 7 and 8, and any other type in onResponse or onFailure, handle
 * HTTP results for webcams, contacts and notices. Each records ETags and check dates in
 * AppPreferences and posts follow-up work to ResortApp.mainHandler. Type 9 resets a
 * DriveMirrorManager when a Task completes. Type 11 is a lazily created shared instance whose
 * constructor sets up the notification channels. The static helpers track notification permission
 * state and build the ongoing tracking notification on the ".tracking" channel, which exists only
 * once that type-11 instance has been created.
 */
package app.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.core.AppPreferences;
import app.core.BackgroundTask;
import app.core.ConfigUtils;
import app.core.ContactHelper;
import app.core.DriveMirrorManager;
import app.core.LocationTracker;
import app.core.NoticeManager;
import app.core.ResponseHandler;
import app.core.ResortApp;
import app.core.WebcamRepository;

import app.dispatch.BaseMainActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welriria.SNOWKING.R;

import androidx.core.content.ContextCompat;

import model.ConfigDictionary;
import model.JsonArray;

import java.io.IOException;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A type that does not match its payload makes the cast in the matching branch throw
 * ClassCastException.
 */
public class NotificationHelper implements Callback, OnCompleteListener {

    // Selects which role this instance plays and how payload is interpreted.
    public final int type;
    /**
     * Created on first use by getInstance or getChannelManager, both with type 11.
     */
    public static NotificationHelper instance;
    public static volatile NotificationHelper volatileInstance;
    /**
     * A WebcamRepository for type 7, a ContactHelper for 8, a DriveMirrorManager for 9, a
     * NoticeManager for other callback types, and a NotificationManagerCompat for 11.
     */
    public Object payload;

    public NotificationHelper(Object payload, int type) {
        this.type = type;
        this.payload = payload;
    }

    /**
     * The cast relies on instance being the type-11 object, whose constructor stores the manager
     * in payload.
     */
    public static NotificationManagerCompat getChannelManager() {
        if (instance == null) instance = new NotificationHelper(11);
        return (NotificationManagerCompat) instance.payload;
    }

    /**
     * Works out a status of 0 (allowed) or -1 (blocked), or keeps a stored 1 on API 33 and up, and
     * saves it only when it differs from the stored value. Example: stored 0 and now blocked gives
     * -1, which is saved, and notificationCheckDate is set to now plus 14 × ResortApp.dayMillis.
     */
    public static void checkNotificationStatus() {
        int storedStatus = AppPreferences.getIntWithDefault("notificationStatus");
        int status;
        if (Build.VERSION.SDK_INT >= 33) {
            // A stored 1 is kept on API 33 and up, so the runtime permission is not queried again.
            if (storedStatus == 1) {
                status = storedStatus;
            } else {
                // checkSelfPermission gives 0 when granted and -1 when denied, the same values the
                // older branch uses.
                status = ContextCompat.checkSelfPermission(ResortApp.appContext, "android.permission.POST_NOTIFICATIONS");
            }
        } else if (getChannelManager().areNotificationsEnabled()) {
            status = 0;
        } else {
            // Below API 33 there is no runtime permission to query, so a disabled app-level
            // setting is also written to the POST_NOTIFICATIONS preference as false.
            AppPreferences.putBoolean("android.permission.POST_NOTIFICATIONS", false);
            status = -1;
        }
        // An unchanged status returns early, so the dates below are written only on a transition.
        if (status == storedStatus) {
            return;
        }
        AppPreferences.putInt(status, "notificationStatus");
        if (status == 0) {
            long currentTimeMillis = System.currentTimeMillis();
            // Becoming allowed schedules the background location check two dayMillis ahead.
            AppPreferences.putDate("backGroundLocCheckDate", new Date(ResortApp.dayMillis * 2L + currentTimeMillis));
            return;
        }
        // Only a move away from 0 schedules the notification recheck.
        if (storedStatus == 0) {
            long currentTimeMillis = System.currentTimeMillis();
            AppPreferences.putDate("notificationCheckDate", new Date(ResortApp.dayMillis * 14L + currentTimeMillis));
        }
    }

    public static NotificationHelper getInstance() {
        if (instance == null) instance = new NotificationHelper(11);
        return instance;
    }

    /**
     * Builds the ongoing tracking notification from the ticker, the title and
     * the message. With a host activity present, noteType 3 adds Stop and Resume actions and
     * noteType 4 adds Start Tracking. Any other case has no actions.
     */
    public static Notification buildTrackingNotification(String ticker, String title, int noteType, String message) {
        Intent intent = new Intent(LocationTracker.MANAGE_LOGGING_ACTION);
        // The content intent targets the package's launch activity by class name, carrying the
        // tracking action and the notification text as extras.
        String className = ResortApp.appContext.getPackageManager().getLaunchIntentForPackage(ResortApp.packageName).getComponent().getClassName();
        intent.setClassName(ResortApp.appContext, className);
        intent.putExtra("noteType", noteType);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        // The intent's contents are the same on every call and the request code is 0, so each call
        // reuses one pending intent and FLAG_UPDATE_CURRENT overwrites its extras; the latest
        // title, message and noteType win.
        PendingIntent contentIntent = PendingIntent.getActivity(ResortApp.appContext, 0, intent,android.app.PendingIntent.FLAG_UPDATE_CURRENT|android.app.PendingIntent.FLAG_IMMUTABLE);
        BaseMainActivity hostActivity = ResortApp.hostActivity;
        NotificationCompat.Action firstAction = null;
        NotificationCompat.Action secondAction = null;

        if (hostActivity != null && (noteType == 3 || noteType == 4)) {

            if (noteType == 3) {
                Intent intent2 = new Intent(LocationTracker.STOP_LOGGING_ACTION);
                // The three broadcasts share request code 0 but use different actions, so each is
                // a separate PendingIntent.
                PendingIntent broadcast = PendingIntent.getBroadcast(ResortApp.appContext, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                firstAction = new NotificationCompat.Action(R.drawable.ic_note, "Stop", broadcast);
                Intent intent3 = new Intent(LocationTracker.RESTORE_GPS_ACTION);
                PendingIntent broadcast2 = PendingIntent.getBroadcast(ResortApp.appContext, 0, intent3, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                secondAction = new NotificationCompat.Action(R.drawable.ic_note, "Resume", broadcast2);
            }
            else {
                Intent intent4 = new Intent(LocationTracker.START_LOGGING_ACTION);
                PendingIntent broadcast3 = PendingIntent.getBroadcast(ResortApp.appContext, 0, intent4, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // noteType 4 fills only the second slot, so Start Tracking is the sole action.
                secondAction = new NotificationCompat.Action(R.drawable.ic_note, "Start Tracking", broadcast3);
            }
        }

        // ".tracking" is the channel created in the type-11 constructor.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ResortApp.appContext, ".tracking");
        builder.setSmallIcon(R.drawable.ic_note);
        Bitmap largeBitmap = null;
        try {
            // If decoding runs out of memory, largeBitmap stays null and the notification is built
            // without a large icon.
            largeBitmap = BitmapFactory.decodeResource(ResortApp.resources, R.mipmap.ic_launcher);
        } catch (OutOfMemoryError unused) {
        }
        builder.setLargeIcon(largeBitmap);
        builder.setColor(ResortApp.resortApi.accentColor);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setTicker(ticker);
        // Priority 1 is PRIORITY_HIGH.
        builder.setPriority(1);
        builder.setVisibility(2);
        builder.setOngoing(true);
        builder.setCategory("alarm");
        builder.setContentIntent(contentIntent);
        // Defaults value 1 is DEFAULT_SOUND, applied to every noteType except 1.
        builder.setDefaults(noteType != 1 ? 1 : 0);
        if (firstAction != null) {
            builder.addAction(firstAction);
        }
        if (secondAction != null) {
            builder.addAction(secondAction);
        }
        return builder.build();
    }

    @Override
    public void onResponse(Call call, Response response) {
        // OkHttp calls this on its own thread, so each branch posts any follow-up work to
        // mainHandler and then clears the payload's fetching flag.
        switch (this.type) {
            case 7: {
                WebcamRepository repository = (WebcamRepository) this.payload;
                boolean success = response.isSuccessful();
                ResponseBody responseBody = response.body();

                // skipNotify marks a handled result; BackgroundTask(2) is posted only while it
                // stays false.
                boolean skipNotify = false;
                if (success) {
                    success = false;
                    try {
                        // The display list is replaced with an empty one before the fetched data
                        // is parsed.
                        repository.displayCams =new JsonArray(10);

                        success = WebcamRepository.parseCamsData(repository, responseBody.string());
                        if (success) {
                            String etag = response.header("Etag");
                            if (etag!=null)
                                AppPreferences.putString("lastCamsETag", etag);

                            repository.lastModified = new Date();
                            AppPreferences.putDate("lastCamsCheck", null);

                            JsonArray localCams = (JsonArray) ConfigUtils.loadPlist(ResortApp.cacheDir, "CamsList.plist");
                            // The cached plist is rewritten and the type-5 task posted only when
                            // the fetched list differs from the one saved in CamsList.plist.
                            if (!repository.displayCams.equals(localCams)) {
                                ConfigUtils.savePlist("CamsList.plist", repository.displayCams);
                                ResortApp.mainHandler.post(new app.core.MainHandlerTask(this, 5));
                            }
                            skipNotify = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If parsing succeeded but a later step threw, success is still true and
                        // no failure task is posted; an exception from parsing itself leaves it
                        // false.
                        skipNotify = success;
                    }
                }
                else {
                    responseBody.close();
                    // isSuccessful covers only codes 200 to 299, so 304 lands here; it means the
                    // cached list is current and counts as handled.
                    if (response.code() == 304) {
                        AppPreferences.putDate("lastCamsCheck", null);
                        skipNotify = true;
                    }
                }

                if (!skipNotify) {
                    ResortApp.mainHandler.post(new BackgroundTask(2));
                }
                repository.fetching = false;
                return;
            }
            case 8: {
                ContactHelper contactHelper = (ContactHelper) this.payload;
                boolean success = response.isSuccessful();
                ResponseBody responseBody = response.body();
                // Only a non-null parsed config or a 304 clears this; a parse returning null or
                // throwing leaves it true and BackgroundTask(3) is posted.
                boolean failed = true;
                if (success) {
                    try {
                        ConfigDictionary readConfig = (ConfigDictionary) ConfigUtils.parseConfig(responseBody.string());
                        if (readConfig != null) {
                            // The contact groups are processed, merged into the helper, saved with
                            // the whole config, then cached, in that order.
                            ContactHelper.processGroups((JsonArray) readConfig.get("contactGroups"));

                            ContactHelper.mergeGroups(contactHelper, (JsonArray) readConfig.get("contactGroups"));

                            ConfigUtils.savePlist("ContactsRoot.plist", readConfig);

                            ContactHelper.cacheGroups((JsonArray) readConfig.get("contactGroups"));

                            String etag = response.header("Etag");
                            if (etag!=null)
                                AppPreferences.putString("lastContactsETag", etag);

                            contactHelper.lastModified = new Date();
                            AppPreferences.putDate("lastContactsCheck", null);

                            failed = false;
                            // The parsed config goes to the main thread with handler code 0 only
                            // after the saves and the ETag are stored.
                            ResortApp.mainHandler.post(new ResponseHandler(this, readConfig, 0));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    responseBody.close();
                    if (response.code() == 304) {
                        AppPreferences.putDate("lastContactsCheck", null);
                        failed = false;
                    }
                }

                if (failed) {
                    ResortApp.mainHandler.post(new BackgroundTask(3));
                }
                contactHelper.fetching = false;
                return;
            }
            default: {
                boolean success = response.isSuccessful();
                ResponseBody responseBody = response.body();
                if (success) {
                    try {
                        String body = responseBody.string();

                        // The ETag is saved before parsing, so it is kept even if parseConfig then
                        // throws.
                        String etag = response.header("Etag");
                        if (etag!=null)
                            AppPreferences.putString("lastNoticeETag", etag);

                        ConfigDictionary readConfig = (ConfigDictionary) ConfigUtils.parseConfig(body);
                        ResortApp.mainHandler.post(new ResponseHandler(this, readConfig, 6));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    responseBody.close();
                }

                ((NoticeManager) this.payload).fetching = false;
                // Unlike the other branches, lastNoticeCheck is written whatever the outcome, and
                // no failure task is ever posted for notices.
                AppPreferences.putDate("lastNoticeCheck", null);
                return;
            }
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Network failures post the same failure tasks as unsuccessful responses: 2 for webcams
        // and 3 for contacts. Notices only clear fetching and leave lastNoticeCheck as it was.
        switch (this.type) {
            case 7: {
                e.printStackTrace();
                WebcamRepository repository = (WebcamRepository) this.payload;
                ResortApp.mainHandler.post(new BackgroundTask(2));
                repository.fetching = false;
                return;
            }
            case 8: {
                e.printStackTrace();
                ContactHelper contactHelper = (ContactHelper) this.payload;
                ResortApp.mainHandler.post(new BackgroundTask(3));
                contactHelper.fetching = false;
                return;
            }
            default:
                e.printStackTrace();
                ((NoticeManager) this.payload).fetching = false;
                return;
        }
    }

    @Override
    public void onComplete(Task task) {
        // The task's result is never checked; on completion the type-9 mirror drops its account,
        // stops syncing and switches storage to mode 0.
        switch (this.type) {
            case 9:
                DriveMirrorManager manager = (DriveMirrorManager) this.payload;
                manager.account = null;
                manager.syncing = false;

                ResortApp.switchStorage(0);
                return;
        }
    }

    /**
     * Only type 11 has a payload: the notification manager, after the tracking channel is set up.
     */
    public NotificationHelper(int type) {
        this.type = type;
        switch (type) {
            case 11:
                NotificationManagerCompat channelManager = NotificationManagerCompat.from(ResortApp.appContext);
                this.payload = channelManager;
                // Importance 4 is IMPORTANCE_HIGH, and lockscreen visibility 1 shows the full
                // content on a locked screen.
                NotificationChannel notificationChannel = new NotificationChannel(".tracking", "Tracking & Sharing", 4);
                notificationChannel.setLockscreenVisibility(1);
                notificationChannel.enableVibration(true);
                notificationChannel.setShowBadge(true);
                // Creating a channel whose id already exists does not reset settings the user has
                // changed on it, so running this again is harmless.
                channelManager.createNotificationChannel(notificationChannel);
                // a received push shows on a channel of its own (PushManager.notification): the resumed app opens it
                channelManager.createNotificationChannel(new NotificationChannel(".messages", "Resort Messages", 4));
                // These five channel ids are deleted each time a type-11 object is built, so they
                // do not stay listed in the app's notification settings.
                channelManager.deleteNotificationChannel(ResortApp.packageName + "_on");
                channelManager.deleteNotificationChannel(ResortApp.packageName + "_off");
                channelManager.deleteNotificationChannel("glympse_message_channel");
                channelManager.deleteNotificationChannel("glympse_channel");
                channelManager.deleteNotificationChannel("glympse_user_msg_channel");
                break;
        }
    }
}
