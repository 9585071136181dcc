package app.core;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pushwoosh.Pushwoosh;
import com.pushwoosh.notification.NotificationServiceExtension;
import com.pushwoosh.notification.PushMessage;
import com.pushwoosh.tags.TagsBundle;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.dispatch.DispatchRunnable;
import app.notify.NotificationHelper;
import com.welriria.SNOWKING.R;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import model.ConfigDictionary;
import model.DateValue;
import model.JsonArray;
import model.JsonValue;
import model.JsonWriter;

/**
 * The app's side of the push service (Pushwoosh): registration, one int tag per topic the resort
 * offers (resort dictionary "pushTopics": display_name, pw_notification_tag_name) plus
 * "basedistance", and the message history through Pushwoosh's REST calls with the resort's
 * "pushCode" (productionCode, authToken).
 */
public class PushManager {
    public static final String updateAction = ResortApp.packageName + ".pushUpdated";
    /** The action of a tapped push's notification: the launcher activity opens its link (the intent's data). */
    public static final String openAction = ResortApp.packageName + ".openPush";
    /** The id of the next push's notification (the tracking notifications take 3 and 4). */
    static int nextNotificationId = 100;
    /** The link of the last push received, opened through ResortApp.dispatch. */
    public static String pushTarget;

    private static PushManager instance;

    public final Pushwoosh pushwoosh = Pushwoosh.getInstance();
    /** The tags as Pushwoosh last gave them. */
    public TagsBundle tags;
    /** The tags the topic switches were last set from (sendTags). */
    public TagsBundle tagPrefs;
    /** The topics with their "enabled" flags; the settings screen and the tag upload share this list. */
    public final JsonArray topics;
    /** The message history by day, newest first: arrays of {title, body, url, date}. */
    public JsonArray messageGroups = new JsonArray(new JsonArray());
    public Date lastHistoryFetch = new Date(0);
    public final String authToken;

    protected PushManager() {
        ConfigDictionary resort = ResortApp.resortApi.resort;
        JsonArray offered = resort.getArray("pushTopics");
        topics = offered != null ? offered : new JsonArray();
        ConfigDictionary pushCode = resort.getDictionary("pushCode");
        authToken = pushCode != null ? pushCode.getString("authToken") : null;
    }

    public static PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public static boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(ResortApp.appContext).areNotificationsEnabled();
    }

    public boolean isNotificationsEnabled() {
        return areNotificationsEnabled();
    }

    /** 1 while local pushes are on and the device is inside the resort's push radius, else 0. */
    public static int baseDistance() {
        return AppPreferences.getBooleanPref("localPushEnabled") && GeofenceManager.nearbyState == 1 ? 1 : 0;
    }

    /** Sets each topic's switch from the fetched tags and tells the settings screen. */
    public void sendTags() {
        tagPrefs = tags;
        for (Object item : topics.items) {
            ConfigDictionary topic = (ConfigDictionary) item;
            String tag = topic.getString("pw_notification_tag_name");
            if (!"basedistance".equals(tag)) {
                topic.setObject(tags.getInt(tag, 0) > 0, "enabled");
            }
        }
        ResortApp.broadcastAction(updateAction);
    }

    public void updateDistanceTag() {
        pushwoosh.setTags(new TagsBundle.Builder().putInt("basedistance", baseDistance()).build(), new PushwooshCallback(this, 0));
    }

    /** POSTs {"request": ...} to a Pushwoosh REST call; a history answer replaces messageGroups. */
    public void sendRequest(ConfigDictionary body, String url) {
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(JsonWriter.toJson(body), MediaType.get("application/json; charset=utf-8"))).build();
        boolean history = url.contains("getPushHistory");
        UrlCache.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (history) {
                    ResortApp.mainHandler.post(() -> ResortApp.broadcastWithExtras(updateAction, 0, null));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text;
                try (Response r = response) {
                    text = r.isSuccessful() ? r.body().string() : null;
                }
                if (history) {
                    JsonArray groups = text != null ? historyGroups(ConfigUtils.parseJson(text)) : null;
                    ResortApp.mainHandler.post(() -> {
                        if (groups != null) {
                            messageGroups = groups;
                            lastHistoryFetch = new Date();
                        }
                        ResortApp.broadcastWithExtras(updateAction, groups != null ? -1 : 0, null);
                    });
                }
            }
        });
    }

    /**
     * Groups the rows of a history answer ({"response": {"rows": [{sendDate "yyyy-MM-dd HH:mm:ss",
     * title, content, link}]}}) by day, newest first; null when the answer has no rows.
     */
    static JsonArray historyGroups(JsonValue answer) {
        if (!(answer instanceof ConfigDictionary) || ((ConfigDictionary) answer).getDictionary("response") == null) {
            return null;
        }
        JsonArray rows = ((ConfigDictionary) answer).getDictionary("response").getArray("rows");
        if (rows == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        JsonArray messages = new JsonArray();
        for (Object item : rows.items) {
            ConfigDictionary row = (ConfigDictionary) item;
            ConfigDictionary message = new ConfigDictionary();
            try {
                message.setObject(new DateValue(format.parse(row.getString("sendDate"))), "date");
            } catch (ParseException | NullPointerException e) {
                continue;
            }
            message.setObject(row.getString("title"), "title");
            message.setObject(row.getString("content"), "body");
            if (row.getString("link") != null) {
                message.setObject(row.getString("link"), "url");
            }
            messages.add(message);
        }
        messages.sortBy(false, "date");
        JsonArray groups = new JsonArray();
        JsonArray day = null;
        for (Object item : messages.items) {
            ConfigDictionary message = (ConfigDictionary) item;
            if (day == null || !ConfigUtils.isSameDay(((ConfigDictionary) day.get(0)).getDate("date"), message.getDate("date"))) {
                day = new JsonArray();
                groups.add(day);
            }
            day.add(message);
        }
        if (groups.items.isEmpty()) {
            groups.add(new JsonArray());
        }
        return groups;
    }

    /**
     * The notification of a received push, on the messages channel (NotificationHelper's): a tap opens
     * the launcher activity with openAction and the push's link, which the activity opens; so does
     * the app's return to the foreground while it is shown (BaseMainActivity.onResume).
     */
    static Notification notification(PushMessage message, int id) {
        Context context = ResortApp.appContext;
        Intent open = new Intent(openAction);
        open.setClassName(context, context.getPackageManager().getLaunchIntentForPackage(ResortApp.packageName).getComponent().getClassName());
        if (message.getLink() != null) {
            open.setData(Uri.parse(message.getLink()));
        }
        PendingIntent tap = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = message.getHeader() != null ? message.getHeader() : ResortApp.resortApi.getResortName();
        return new NotificationCompat.Builder(context, ".messages")
                .setSmallIcon(R.drawable.ic_note)
                .setColor(ResortApp.resortApi.accentColor)
                .setContentTitle(title)
                .setContentText(message.getMessage())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message.getMessage()))
                .setAutoCancel(true)
                .setContentIntent(tap)
                .build();
    }

    /** Pushwoosh's hook for a received push: the app shows it, its link becomes pushTarget and the history is fetched anew. */
    public static final class RTNotificationServiceExtension extends NotificationServiceExtension {
        @Override
        public boolean onMessageReceived(PushMessage message) {
            ResortApp.mainHandler.post(new DispatchRunnable(this, message, 4));
            return true;
        }

        public static void handlePushMessage(RTNotificationServiceExtension extension, PushMessage message) {
            pushTarget = message.getLink();
            getInstance().lastHistoryFetch = new Date(0);
            ResortApp.broadcastAction(updateAction);
            int id = nextNotificationId++;
            NotificationHelper.getChannelManager().notify(id, notification(message, id));
        }

        /** The user opened a push: its link is opened on the main thread (BackgroundTask kind 6). */
        @Override
        protected void startActivityForPushMessage(PushMessage message) {
            super.startActivityForPushMessage(message);
            pushTarget = message.getLink();
            if (pushTarget != null) {
                ResortApp.mainHandler.post(new BackgroundTask(6));
            }
        }
    }
}
