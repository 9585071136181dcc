package app.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.drawable.IconCompat;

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

import async.TaskSource;

import com.google.android.filament.Engine;
import com.google.android.filament.MaterialInstance;
import com.google.android.filament.SwapChain;
import com.google.android.gms.common.internal.e_2;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.ar.sceneform.rendering.EngineInstance;
import com.google.ar.sceneform.rendering.v_2;
import com.welriria.SNOWKING.R;

import creation.ResultCallbacks;
import creation.UnsafeAllocator;

import handlers.WindowInsetsHandler;

import json.JsonStreamWriter;
import json.WriterConfig;

import layout.LayoutParams;

import listeners.CompleteListener;

import logging.Logger;

import media.AudioCompat;
import media.AudioConfig;
import media.SettingsHolder;

import messaging.MessagePayload;

import notifycompat.ActionCompat;
import notifycompat.ChannelManager;
import notifycompat.NotificationAction;
import notifycompat.NotificationBuilder;

import permissions.PermissionUtils;

import plist.ConfigDictionary;
import plist.JsonArray;

import reflect.ReflectionHelper;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.MissingFormatArgumentException;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;

import viewcompat.InsetsCompat;
import viewcompat.OnApplyWindowInsetsListener;
import viewcompat.ViewCompat;
import viewcompat.WindowInsets;

/**
 * One class plays many roles, chosen by type. The payload's runtime class must match that role,
 * because every accessor casts it and throws ClassCastException on a mismatch.
 */
public class NotificationHelper implements Callback, OnCompleteListener, e_2, v_2, OnApplyWindowInsetsListener, WindowInsetsHandler, ResultCallbacks {

    // Selects which role this instance plays and how payload is interpreted.
    public final int type;
    /**
     * Lazily created type-11 instance without synchronization. Creating it also registers the
     * tracking notification channel.
     */
    public static NotificationHelper instance;
    public static volatile NotificationHelper volatileInstance;
    public Object payload;

    public NotificationHelper(Object payload, int type) {
        this.type = type;
        this.payload = payload;
    }

    /**
     * The first call builds the type-11 instance, which creates the ".tracking" channel as a side
     * effect.
     */
    public static ChannelManager getChannelManager() {
        if (instance == null) instance = new NotificationHelper(11);
        return (ChannelManager) instance.payload;
    }

    /**
     * Resolution order is the literal value first, then a string resource named by
     * "<key>_loc_key", formatted with "<key>_loc_args". For "gcm.n.title" that means reading
     * "gcm.n.title_loc_key" and "gcm.n.title_loc_args". A null return tells the caller to use its
     * default.
     */
    public String getLocalizedString(Resources resources, String packageName, String str) {
        String paramStr = getParam(str);
        if (!TextUtils.isEmpty(paramStr)) {
            return paramStr;
        }
        String loc_key = getParam(str + "_loc_key");
        if (TextUtils.isEmpty(loc_key)) {
            return null;
        }
        int identifier = resources.getIdentifier(loc_key, "string", packageName);
        // getIdentifier returns 0 when no string resource has that name.
        if (identifier == 0) {
            Log.w("NotificationParams", stripNotificationPrefix(str + "_loc_key") + " resource not found: " + str + " Default value will be used.");
            return null;
        }
        JSONArray jsonArray = getJsonArray(str + "_loc_args");
        String[] strArr = null;
        if (jsonArray != null) {
            int length = jsonArray.length();
            strArr = new String[length];
            for (int i = 0; i < length; i++) {
                strArr[i] = jsonArray.optString(i);
            }
        }
        // With no args the resource is returned unformatted.
        if (strArr == null) {
            return resources.getString(identifier);
        }
        try {
            return resources.getString(identifier, strArr);
        } catch (MissingFormatArgumentException e) {
            Log.w("NotificationParams", "Missing format argument for " + stripNotificationPrefix(str) + ": " + Arrays.toString(strArr) + " Default value will be used.", e);
            return null;
        }
    }

    /**
     * The payload must be a Bundle. A "gcm.n." key falls back to its "gcm.notification." form only
     * when the short key is absent. For example, "gcm.n.body" can be read from
     * "gcm.notification.body".
     */
    public String getParam(String str) {
        Bundle bundle = (Bundle) payload;
        if (!bundle.containsKey(str) && str.startsWith("gcm.n.")) {
            String altKey;
            if (!str.startsWith("gcm.n.")) {
                altKey = str;
            } else {
                altKey = str.replace("gcm.n.", "gcm.notification.");
            }
            if (bundle.containsKey(altKey)) {
                str = altKey;
            }
        }
        return bundle.getString(str);
    }

    /**
     * Reconciles the stored "notificationStatus" with the platform's current state. On API 33+ a
     * stored 1 is kept without rechecking; otherwise the permission check result is stored. Below
     * 33, disabled notifications also clear the stored POST_NOTIFICATIONS flag.
     */
    public static void checkNotificationStatus() {
        int intWithDefault = AppPreferences.getIntWithDefault("notificationStatus");
        int status;
        if (Build.VERSION.SDK_INT >= 33) {
            if (intWithDefault == 1) {
                status = intWithDefault;
            } else {
                status = PermissionUtils.checkSelfPermission(ResortApp.appContext, "android.permission.POST_NOTIFICATIONS");
            }
        } else if (getChannelManager().notificationManager.areNotificationsEnabled()) {
            status = 0;
        } else {
            AppPreferences.putBoolean2("android.permission.POST_NOTIFICATIONS", false);
            status = -1;
        }
        // An unchanged status writes nothing.
        if (status == intWithDefault) {
            return;
        }
        AppPreferences.putInt2(status, "notificationStatus");
        // Becoming 0 schedules backGroundLocCheckDate two days ahead, at now + 2 × dayMillis.
        if (status == 0) {
            long currentTimeMillis = System.currentTimeMillis();
            AppPreferences.putDate("backGroundLocCheckDate", new Date(ResortApp.dayMillis * 2L + currentTimeMillis));
            return;
        }
        // Only a change away from 0 schedules notificationCheckDate, at now + 14 × dayMillis.
        // Changes between other values leave it alone.
        if (intWithDefault == 0) {
            long currentTimeMillis = System.currentTimeMillis();
            AppPreferences.putDate("notificationCheckDate", new Date(ResortApp.dayMillis * 14L + currentTimeMillis));
        }
    }

    /**
     * True only for the exact string "1", under either the short or the long key form.
     */
    public static boolean isNotificationFlagSet(Bundle bundle) {
        return "1".equals(bundle.getString("gcm.n.e")) ||
                "1".equals(bundle.getString("gcm.n.e".replace("gcm.n.", "gcm.notification.")));
    }

    public static NotificationHelper getInstance() {
        if (instance == null) instance = new NotificationHelper(11);
        return instance;
    }

    /**
     * Builds the ongoing tracking notification, where str is the ticker, str2 the title and str3
     * the message. With a host activity present, noteType 3 adds Stop and Resume actions and
     * noteType 4 adds Start Tracking. Any other case has no actions.
     */
    public static Notification buildTrackingNotification(String str, String str2, int noteType, String str3) {
        Intent intent = new Intent(LocationTracker.MANAGE_LOGGING_ACTION);
        String className = ResortApp.appContext.getPackageManager().getLaunchIntentForPackage(ResortApp.packageName).getComponent().getClassName();
        intent.setClassName(ResortApp.appContext, className);
        intent.putExtra("noteType", noteType);
        intent.putExtra("title", str2);
        intent.putExtra("message", str3);
        // Tapping reopens the launcher activity with the extras. FLAG_UPDATE_CURRENT replaces the
        // extras of an existing PendingIntent with the same request code 0, so the latest title
        // and message win.
        PendingIntent activity = PendingIntent.getActivity(ResortApp.appContext, 0, intent,android.app.PendingIntent.FLAG_UPDATE_CURRENT|android.app.PendingIntent.FLAG_IMMUTABLE);
        BaseMainActivity baseMainActivity = ResortApp.hostActivity;
        ActionCompat firstAction = null;
        ActionCompat secondAction = null;

        if (baseMainActivity != null && (noteType == 3 || noteType == 4)) {

            if (noteType == 3) {
                Intent intent2 = new Intent(LocationTracker.STOP_LOGGING_ACTION);
                // All broadcasts share request code 0 but use different actions. Intent matching
                // includes the action, so each gets its own PendingIntent.
                PendingIntent broadcast = PendingIntent.getBroadcast(ResortApp.appContext, 0, intent2, 201326592);
                IconCompat stopIcon = IconCompat.b(null, "", R.drawable.ic_note);
                Bundle bundle = new Bundle();
                CharSequence charSequence = NotificationBuilder.toCharSequence("Stop");
                ArrayList arrayList = new ArrayList();
                ArrayList arrayList2 = new ArrayList();
                // These lists are always empty, so null is passed for both remote-input arrays.
                NotificationAction[] remoteInputArr = arrayList.isEmpty() ? null : (NotificationAction[]) arrayList.toArray(new NotificationAction[arrayList.size()]);
                NotificationAction[] remoteInputArr2 = arrayList2.isEmpty() ? null : (NotificationAction[]) arrayList2.toArray(new NotificationAction[arrayList2.size()]);

                firstAction = new ActionCompat(stopIcon, charSequence, broadcast, bundle, remoteInputArr2, remoteInputArr, true, true);
                Intent intent3 = new Intent(LocationTracker.RESTORE_GPS_ACTION);
                PendingIntent broadcast2 = PendingIntent.getBroadcast(ResortApp.appContext, 0, intent3, 201326592);
                IconCompat resumeIcon = IconCompat.b(null, "", R.drawable.ic_note);
                Bundle bundle2 = new Bundle();
                CharSequence charSequence2 = NotificationBuilder.toCharSequence("Resume");
                ArrayList arrayList3 = new ArrayList();
                ArrayList arrayList4 = new ArrayList();
                NotificationAction[] remoteInputArr3 = arrayList3.isEmpty() ? null : (NotificationAction[]) arrayList3.toArray(new NotificationAction[arrayList3.size()]);
                NotificationAction[] remoteInputArr4 = arrayList4.isEmpty() ? null : (NotificationAction[]) arrayList4.toArray(new NotificationAction[arrayList4.size()]);

                secondAction = new ActionCompat(resumeIcon, charSequence2, broadcast2, bundle2, remoteInputArr4, remoteInputArr3, true, true);
            }
            else {
                Intent intent4 = new Intent(LocationTracker.START_LOGGING_ACTION);
                PendingIntent broadcast3 = PendingIntent.getBroadcast(ResortApp.appContext, 0, intent4, 201326592);
                IconCompat startIcon = IconCompat.b(null, "", R.drawable.ic_note);
                Bundle bundle3 = new Bundle();
                CharSequence charSequence3 = NotificationBuilder.toCharSequence("Start Tracking");
                ArrayList arrayList5 = new ArrayList();
                ArrayList arrayList6 = new ArrayList();

                NotificationAction[] remoteInputArr5 = arrayList5.isEmpty() ? null : (NotificationAction[]) arrayList5.toArray(new NotificationAction[arrayList5.size()]);

                NotificationAction[] remoteInputArr6 = arrayList6.isEmpty() ? null : (NotificationAction[]) arrayList6.toArray(new NotificationAction[arrayList6.size()]);

                secondAction = new ActionCompat(startIcon, charSequence3, broadcast3, bundle3, remoteInputArr6, remoteInputArr5, true, true);
            }
        }

        // The channel id must match the channel created by the type-11 constructor.
        NotificationBuilder builder = new NotificationBuilder(ResortApp.appContext, ".tracking");
        builder.notification.icon = R.drawable.ic_note;
        IconCompat bmpIcon = null;
        Bitmap largeBitmap = null;
        try {
            // An OutOfMemoryError while decoding only drops the large icon; the notification is
            // still built.
            largeBitmap = BitmapFactory.decodeResource(ResortApp.resources, R.mipmap.ic_launcher);
        } catch (OutOfMemoryError unused) {
        }
        if (largeBitmap != null) {
            bmpIcon = new IconCompat(1);
            bmpIcon.b = largeBitmap;
        }
        builder.largeIcon = bmpIcon;
        builder.color = ResortApp.resortApi.accentColor;
        builder.contentTitle = NotificationBuilder.toCharSequence(str2);
        builder.contentText = NotificationBuilder.toCharSequence(str3);
        builder.notification.tickerText = NotificationBuilder.toCharSequence(str);
        builder.priority = 1;
        builder.visibility = 2;
        builder.setOngoing(true);
        builder.category = "alarm";
        builder.contentIntent = activity;
        // noteType 1 gets defaults flags 0; every other type gets 1.
        builder.defaultsFlags = noteType != 1 ? 1 : 0;
        if (firstAction != null) {
            builder.actions.add(firstAction);
        }
        if (secondAction != null) {
            builder.actions.add(secondAction);
        }
        return builder.build();
    }

    public static String stripNotificationPrefix(String str) {
        return str.startsWith("gcm.n.") ? str.substring(6) : str;
    }

    @Override
    public void a() {
        Engine engine = (Engine) EngineInstance.a().b;
        if (engine.isValid()) {
            engine.destroyMaterialInstance((MaterialInstance) this.payload);
        }
    }

    @Override
    public MaterialInstance b() {
        return (MaterialInstance) this.payload;
    }

    @Override
    public boolean c() {
        return ((MaterialInstance) this.payload) != null;
    }

    /**
     * Type 7 refreshes webcams, type 8 refreshes contacts, and any other type refreshes notices.
     * Every path ends by clearing the owner's fetching flag so a later fetch can start.
     */
    @Override
    public void onResponse(Call call, Response response) {
        switch (this.type) {
            case 7: {
                WebcamRepository repository = (WebcamRepository) this.payload;
                boolean success = response.q;
                ResponseBody responseBody2 = response.g;

                // The failure task (BackgroundTask 2) is posted unless parsing succeeded or the
                // server answered 304.
                boolean skipNotify = false;
                if (success) {
                    success = false;
                    try {
                        // displayCams is reset before parsing, so a failed parse leaves it without
                        // the earlier list.
                        repository.displayCams =new JsonArray(10);

                        success = WebcamRepository.parseCamsData(repository, responseBody2.G());
                        if (success) {
                            String str = response.f.i("Etag");
                            if (str!=null)
                                AppPreferences.putString2("lastCamsETag", str);

                            repository.lastModified = new Date();
                            AppPreferences.putDate("lastCamsCheck", null);

                            JsonArray localCams = (JsonArray) ConfigUtils.loadPlist(ResortApp.cacheDir, "CamsList.plist");
                            // The cache is rewritten and the change is announced only when the
                            // list differs from CamsList.plist.
                            if (!repository.displayCams.equals(localCams)) {
                                ConfigUtils.savePlist("CamsList.plist", repository.displayCams);
                                ResortApp.mainHandler.post(new androidx.lifecycle.z_2(this, 5));
                            }
                            skipNotify = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // An exception after a successful parse still counts as success, so no
                        // failure task is posted.
                        skipNotify = success;
                    }
                }
                else {
                    // Unsuccessful responses close the body here; successful ones consume it by
                    // reading it.
                    responseBody2.close();
                    // 304 Not Modified counts as success, with nothing to parse.
                    if (response.d == 304) {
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
                boolean success = response.q;
                ResponseBody responseBody3 = response.g;
                // Stays true for a null config, a thrown exception, or any non-304 error status.
                // Each of these posts BackgroundTask 3.
                boolean failed = true;
                if (success) {
                    try {
                        ConfigDictionary readConfig = (ConfigDictionary) ConfigUtils.parseConfig(responseBody3.G());
                        if (readConfig != null) {
                            ContactHelper.processGroups((JsonArray) readConfig.get("contactGroups"));

                            ContactHelper.mergeGroups(contactHelper, (JsonArray) readConfig.get("contactGroups"));

                            ConfigUtils.savePlist("ContactsRoot.plist", readConfig);

                            ContactHelper.cacheGroups((JsonArray) readConfig.get("contactGroups"));

                            String str = response.f.i("Etag");
                            if (str!=null)
                                AppPreferences.putString2("lastContactsETag", str);

                            contactHelper.lastModified = new Date();
                            AppPreferences.putDate("lastContactsCheck", null);

                            failed = false;
                            ResortApp.mainHandler.post(new ResponseHandler(this, readConfig, 0));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    responseBody3.close();
                    if (response.d == 304) {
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
                boolean success = response.q;
                ResponseBody responseBody = response.g;
                if (success) {
                    try {
                        String body = responseBody.G();

                        // The ETag is stored before parsing, so it is updated even when the body
                        // fails to parse.
                        String str = response.f.i("Etag");
                        if (str!=null)
                            AppPreferences.putString2("lastNoticeETag", str);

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
                // Written after every notice response, successful or not, but not on transport
                // failure.
                AppPreferences.putDate("lastNoticeCheck", null);
                return;
            }
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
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
    public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        InsetsCompat ic = windowInsets.impl;
        CoordinatorLayout cl = (CoordinatorLayout) this.payload;
        if (!Objects.equals(cl.n, windowInsets)) {
            cl.n = windowInsets;
            boolean z = windowInsets.getTopInset() > 0;
            cl.o = z;
            cl.setWillNotDraw(!z && cl.getBackground() == null);
            if (!ic.isConsumed()) {
                int childCount = cl.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View childAt = cl.getChildAt(i);
                    WeakHashMap tags = ViewCompat.tags;
                    if (childAt.getFitsSystemWindows() && ((LayoutParams) childAt.getLayoutParams()).behavior != null && ic.isConsumed()) {
                        break;
                    }
                }
            }
            // Layout is requested only when the insets changed.
            cl.requestLayout();
        }
        return windowInsets;
    }

    /**
     * Only enabling applies the flag; passing false does nothing.
     */
    public void applyFlag(int flag, boolean enabled) {
        SettingsHolder holder = (SettingsHolder) this.payload;
        if (enabled) {
            holder.applyValue(flag);
        }
    }

    public void releaseSwapChain(SwapChain swapChain) {
        ((Engine) this.payload).destroySwapChain(swapChain);
    }

    /**
     * Serializes with the payload's WriterConfig settings. On IOException, the text written up to
     * that point is returned.
     */
    public String toJson(Object obj) {
        StringWriter stringWriter = new StringWriter();
        try {
            JsonStreamWriter jsonWriter = new JsonStreamWriter(stringWriter, ((WriterConfig) this.payload).indent, ((WriterConfig) this.payload).separator, ((WriterConfig) this.payload).lenient, ((WriterConfig) this.payload).serializeNulls);
            jsonWriter.writeValue(obj);
            jsonWriter.endDocument();
            jsonWriter.out.flush();
        } catch (IOException e) {
        }
        return stringWriter.toString();
    }

    @Override
    public Object createInstance() {
        switch (this.type) {
            case 24: {
                Class type = (Class) this.payload;
                try {
                    return UnsafeAllocator.INSTANCE.newInstance(type);
                } catch (Exception e) {
                    throw new RuntimeException("Unable to create instance of " + type + ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.", e);
                }
            }
            default: {
                Constructor defaultConstructor = (Constructor) this.payload;
                try {
                    return defaultConstructor.newInstance(null);
                } catch (InstantiationException e) {
                    throw new RuntimeException("Failed to invoke constructor '" + ReflectionHelper.describe(defaultConstructor) + "' with no args", e);
                } catch (InvocationTargetException e) {
                    // The constructor's own exception is passed as the cause, not the reflective
                    // wrapper.
                    throw new RuntimeException("Failed to invoke constructor '" + ReflectionHelper.describe(defaultConstructor) + "' with no args", e.getCause());
                } catch (IllegalAccessException e) {
                    Logger logger = ReflectionHelper.logger;
                    throw new RuntimeException("Unexpected IllegalAccessException occurred (Gson 2.11.0). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.", e);
                }
            }
        }
    }

    /**
     * True for "1" or for "true" in any letter case. A missing key gives false.
     */
    public boolean getBoolean(String str) {
        String paramStr = getParam(str);
        return "1".equals(paramStr) || Boolean.parseBoolean(paramStr);
    }

    /**
     * Returns null for a missing, empty or non-integer value, so callers must handle null.
     */
    public Integer getInteger(String str) {
        String paramStr = getParam(str);
        if (TextUtils.isEmpty(paramStr)) {
            return null;
        }
        try {
            return Integer.parseInt(paramStr);
        } catch (NumberFormatException e) {
            Log.w("NotificationParams", "Couldn't parse value of " + stripNotificationPrefix(str) + "(" + paramStr + ") into an int");
            return null;
        }
    }

    /**
     * Returns null for a missing, empty or malformed value.
     */
    public JSONArray getJsonArray(String str) {
        String paramStr = getParam(str);
        if (TextUtils.isEmpty(paramStr)) {
            return null;
        }
        try {
            return new JSONArray(paramStr);
        } catch (JSONException e) {
            Log.w("NotificationParams", "Malformed JSON for key " + stripNotificationPrefix(str) + ": " + paramStr + ", falling back to default");
            return null;
        }
    }

    @Override
    public void onComplete(Task task) {
        switch (this.type) {
            case 9:
                DriveMirrorManager manager = (DriveMirrorManager) this.payload;
                manager.account = null;
                manager.syncing = false;

                ResortApp.switchStorage(0);
                return;
            default:
                ((CountDownLatch) this.payload).countDown();
                return;
        }
    }

    /**
     * Works on a copy so the payload is unchanged. Only "from" and keys starting with
     * "google.c.a." survive. For example, {from, google.c.a.e, gcm.n.title} becomes {from,
     * google.c.a.e}.
     */
    public Bundle filterBundle() {
        Bundle bundle = new Bundle((Bundle) this.payload);
        for (String str : ((Bundle) this.payload).keySet()) {
            if (!str.startsWith("google.c.a.") && !str.equals("from")) {
                bundle.remove(str);
            }
        }
        return bundle;
    }

    /**
     * type and payload are assigned before the listener is registered, so a callback that fires
     * right away sees both.
     */
    public NotificationHelper(TaskSource source, MessagePayload messagePayload) {
        this.type = 5;
        this.payload = messagePayload;
        source.task.addListener(new CompleteListener(this, 1));
    }

    /**
     * Type 21 leaves payload null and any unlisted type gets an empty HashSet.
     */
    public NotificationHelper(int type) {
        this.type = type;
        switch (type) {
            case 4:
                this.payload = new SettingsHolder();
                break;
            case 11:
                ChannelManager channelManager = new ChannelManager(ResortApp.appContext);
                this.payload = channelManager;
                // Importance 4 is IMPORTANCE_HIGH and lockscreen visibility 1 is
                // VISIBILITY_PUBLIC.
                NotificationChannel notificationChannel = new NotificationChannel(".tracking", "Tracking & Sharing", 4);
                notificationChannel.setLockscreenVisibility(1);
                notificationChannel.enableVibration(true);
                notificationChannel.setShowBadge(true);
                channelManager.notificationManager.createNotificationChannel(notificationChannel);
                // These channel ids are deleted every time a type-11 instance is built.
                channelManager.notificationManager.deleteNotificationChannel(ResortApp.packageName + "_on");
                channelManager.notificationManager.deleteNotificationChannel(ResortApp.packageName + "_off");
                channelManager.notificationManager.deleteNotificationChannel("glympse_message_channel");
                channelManager.notificationManager.deleteNotificationChannel("glympse_channel");
                channelManager.notificationManager.deleteNotificationChannel("glympse_user_msg_channel");
                break;
            case 21:
                break;
            case 22:
                this.payload = new ConcurrentHashMap(16);
                break;
            case 23:
                this.payload = null;
                break;
            case 26:
                this.payload = new AtomicInteger(0);
                break;
            default:
                this.payload = new HashSet();
                break;
        }
    }

    public NotificationHelper(AudioConfig audioConfig) {
        this.type = 3;
        // Content type 0 is CONTENT_TYPE_UNKNOWN and usage 1 is USAGE_MEDIA. Capture policy 1
        // allows capture by all apps.
        AudioAttributes.Builder builder = new AudioAttributes.Builder().setContentType(0).setFlags(0).setUsage(1);
        builder.setAllowedCapturePolicy(1);
        // Spatial and haptic settings are applied only on API 32 and above.
        if (Build.VERSION.SDK_INT >= 32) {
            AudioCompat.applySpatial(builder);
            AudioCompat.applyHaptic(builder);
        }
        this.payload = builder.build();
    }

    public NotificationHelper(Bundle bundle) {
        this.type = 17;
        // Holds a copy of the bundle's mappings, so later puts or removes on the caller's bundle
        // do not reach the payload.
        this.payload = new Bundle(bundle);
    }
}
