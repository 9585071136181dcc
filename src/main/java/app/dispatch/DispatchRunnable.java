/*
 * Carries a deferred action as an integer kind plus two untyped references, and run() casts them
 * per kind. The actions are: syncing the signed-in account's profile with the cloud API; finishing
 * a cached URL load and notifying its waiting delegates; collecting this season's track-log days
 * into an upload batch before posting a load task; or handing a push message to the notification
 * extension. Branches read and change objects owned elsewhere, such as static lists, the cache
 * entry map and a shared lock, so the creator must pass the pair that matches the kind.
 */
package app.dispatch;

import android.os.Handler;

import app.core.AccountManager;
import app.core.ResortApp;
import app.core.DataLoadTask;
import app.core.UrlCache;
import app.core.TrackLogManager;
import app.core.AppPreferences;
import app.core.CloudApi;

import model.ConfigDictionary;
import model.JsonArray;

import com.pushwoosh.notification.PushMessage;
import app.core.PushManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Runs one of many unrelated deferred actions. The kind picks the action and fixes the runtime
 * types of target and payload, so a mismatched pair fails with ClassCastException when run. Any
 * kind without a branch does nothing.
 */
public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch in run(); only kinds 0, 2, 3 and 4 have one.
     */
    public final int kind;
    public final Object target;
    public final Object payload;

    /**
     * Argument order is target, payload, kind, unlike the field order; nothing is checked here, so
     * a wrong pair shows up only when run() casts.
     */
    public DispatchRunnable(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // <editor-fold defaultstate="collapsed" desc="case 0">
            case 0:
                // Case 0: target is the account manager and payload the cloud API. Sync needs a
                // uid and no pending email verification; otherwise control drops to the else-if
                // below, which clears any cloud session still holding an external id.
                if (((AccountManager) this.target).getUid() != null && !AccountManager.getInstance().needsEmailVerification()) {
                    // A uid that differs from the cloud's stored external id means another user,
                    // so the profile for that uid is loaded and the branch ends without comparing
                    // fields.
                    if (!((AccountManager) this.target).getUid().equals(((CloudApi) this.payload).userExternalId)) {
                        ((CloudApi) this.payload).loadProfile(((AccountManager) this.target).getUid(), new accounts.ProfileCallback((CloudApi) this.payload, (AccountManager) this.target, 1));
                        break;
                    } else if (((CloudApi) this.payload).currentUserInfo != null && ((AccountManager) this.target).profile != null) {
                        ConfigDictionary changes = new ConfigDictionary();
                        if (!((CloudApi) this.payload).currentUserInfo.optString("display_name").equals(((AccountManager) this.target).profile.optString("display_name"))) {
                            // The new value comes from preferences and is passed first, with the
                            // field name as the second argument.
                            changes.putString(AppPreferences.getString("display_name"), "display_name");
                        }
                        // Display names compare exactly, but email addresses ignore case, so
                        // values differing only as "Foo" and "foo" count as unchanged.
                        if (!((CloudApi) this.payload).currentUserInfo.optString("email_address").equalsIgnoreCase(((AccountManager) this.target).profile.optString("email_address"))) {
                            changes.putString(AppPreferences.getString("email_address"), "email_address");
                        }
                        // Only a non-empty change set triggers an update call, so a matching
                        // profile sends no request.
                        if (changes.map.size() > 0) {
                            ((CloudApi) this.payload).updateProfile(changes, new a3.CompletionCallback(9));
                        }
                        break;
                    }
                } else if (((CloudApi) this.payload).userExternalId != null) {
                    ((CloudApi) this.payload).clearSession();
                }
                break;
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="case 2">
            case 2:
                // Case 2: target is a URL cache entry map and payload a result array whose first
                // element is the response body; null or empty means the load failed.
                HashMap map = (HashMap) this.target;
                String[] result = (String[]) this.payload;
                // The delegates waiting on this entry are each told once, then the list is emptied
                // after the switch on outcome.
                ArrayList delegates = (ArrayList) map.get("delegates");
                String body = result[0];
                if (body != null && !body.isEmpty()) {
                    Pattern pattern = UrlCache.NBSP_OR_NEWLINE;
                    // replaceAll runs only after find() sees a match; each match of the cache's
                    // pattern becomes one space.
                    if (pattern.matcher(body).find()) {
                        body = pattern.matcher(body).replaceAll(" ");
                    }
                    // Escape bare ampersands unless the data is JSON or wrapped in CDATA
                    if (!body.startsWith("{") && !body.contains("<![CDATA[")) {
                        // Only an ampersand followed by a space is escaped: "A & B" becomes "A
                        // &amp; B", while "&amp;" or "&nbsp;" stay untouched.
                        body = body.replace("& ", "&amp; ");
                    }
                    map.put("lastUpdate", new Date());
                    map.put("data", body);
                    // Size is read once, so delegates added during a callback are not called and
                    // are then dropped by the clear below.
                    int size = delegates.size();
                    for (int i = 0; i < size; i++) {
                        ee.UrlCacheDelegate delegate = (ee.UrlCacheDelegate) delegates.get(i);
                        // Each call is guarded so one delegate throwing does not stop the rest
                        // from getting the body.
                        try {
                            delegate.onResponse(body, (String) map.get("url"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // loadError is set only while the onError calls run; it is removed again in
                    // the cleanup below.
                    map.put("loadError", 1);
                    int size = delegates.size();
                    for (int i = 0; i < size; i++) {
                        ee.UrlCacheDelegate delegate = (ee.UrlCacheDelegate) delegates.get(i);
                        delegate.onError();
                    }
                }
                // This cleanup runs after both outcomes: delegates emptied, connection and error
                // flag dropped.
                delegates.clear();
                map.remove("connection");
                map.remove("loadError");
                break;
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="case 3">
            case 3:
                // Case 3: target is the track-log manager and payload the handler that receives
                // the follow-up load task.
                TrackLogManager trackLogManager = (TrackLogManager) this.target;
                Handler handler = (Handler) this.payload;
                ArrayList pendingDayList = TrackLogManager.trackLogFiles;
                int size = pendingDayList.size();
                for (int i = 0; i < size; i++) {
                    String day = (String) pendingDayList.get(i);
                    Date date = TrackLogManager.parseDay(day);
                    // Bounds are inclusive: a day equal to the season's first or second date
                    // passes, and days outside are skipped.
                    if (!date.before((Date) ResortApp.resortApi.currentSeason.first) && !date.after((Date) ResortApp.resortApi.currentSeason.second)) {
                        // The cache lookup and batch append happen under the shared queue lock, so
                        // they don't interleave with other holders of that lock.
                        synchronized (TrackLogManager.queueLock) {
                            ConfigDictionary dayLog = (ConfigDictionary) trackLogManager.logCache.get(day);
                            // A day with no cached log, or a missing season batch, adds nothing.
                            if (dayLog != null) {
                                JsonArray uploadBatch = trackLogManager.seasonLogs;
                                if (uploadBatch != null) {
                                    uploadBatch.add(dayLog);
                                }
                            }
                        }
                    }
                }
                // Posted after the loop, so the load task runs only after every in-season day has
                // been appended.
                handler.post(new DataLoadTask(trackLogManager, 0));
                break;
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="case 4">
            case 4:
                // Case 4: target is the notification extension and payload the received push
                // message.
                PushManager.RTNotificationServiceExtension.handlePushMessage((PushManager.RTNotificationServiceExtension) this.target, (PushMessage) this.payload);
                break;
            // </editor-fold>
        }
    }
}
