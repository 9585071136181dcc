package app.dispatch;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;

import androidx.fragment.app.h0_2;
import androidx.media3.ui.PlayerView;

import media.PeriodInfo;
import media.MediaTimeline;

import core.AccountManager;
import core.AppState;
import app.core.DataLoadTask;
import app.core.UrlCache;
import app.core.TrackLogManager;
import app.core.AppPreferences;
import core.StateHolder;
import core.CloudApi;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.pushwoosh.DeepLinkActivity;
import com.pushwoosh.function.Callback;
import com.pushwoosh.internal.event.AppIdChangedEvent;
import com.pushwoosh.internal.event.Event;
import com.pushwoosh.internal.event.EventBus;
import com.pushwoosh.notification.PushMessage;
import com.welriria.app.PushWooshManager;

import backnav.BackDispatcher;

import util.NoticeClickListener;

import events.ConditionsTextHolder;

import player.LiftsRefresh;
import player.Page;
import player.StateFunction;
import player.PreDrawListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

import render.AudioRenderer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one of many unrelated deferred actions. The kind picks the action and fixes the runtime
 * types of target and payload, so a mismatched pair fails with ClassCastException when run. Any
 * kind above 28 falls to the default branch, which treats target as a ProviderSet.
 */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    /**
     * The argument order is target, payload, kind, which differs from the field order.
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
                // Profile sync runs only with a uid and no pending email verification. Otherwise
                // any leftover cloud session, marked by a non-null userExternalId, is cleared.
                if (((AccountManager) this.target).getUid2() != null && !AccountManager.getInstance().needsEmailVerification()) {
                    // If the signed-in uid differs from the cloud user, that user's profile is
                    // loaded instead, since comparing fields only makes sense for the same user.
                    if (!((AccountManager) this.target).getUid2().equals(((CloudApi) this.payload).userExternalId)) {
                        ((CloudApi) this.payload).loadProfile(((AccountManager) this.target).getUid2(), new accounts.ProfileCallback((CloudApi) this.payload, (AccountManager) this.target, 1));
                        break;
                    } else if (((CloudApi) this.payload).currentUserInfo != null && ((AccountManager) this.target).profile != null) {
                        config.ConfigDictionary configDictionary = new config.ConfigDictionary();
                        // Only differing fields are sent, and the values come from AppPreferences
                        // rather than the profile. Email is compared case-insensitively, so a
                        // case-only difference sends nothing.
                        if (!((CloudApi) this.payload).currentUserInfo.optString("display_name").equals(((AccountManager) this.target).profile.optString("display_name"))) {
                            configDictionary.put("display_name", AppPreferences.getString("display_name"));
                        }
                        if (!((CloudApi) this.payload).currentUserInfo.optString("email_address").equalsIgnoreCase(((AccountManager) this.target).profile.optString("email_address"))) {
                            configDictionary.put("email_address", AppPreferences.getString("email_address"));
                        }
                        // Skips the network call when no field differs.
                        if (configDictionary.entries.size() > 0) {
                            ((CloudApi) this.payload).updateProfile(configDictionary, new tasks.CompletionCallback(9));
                        }
                        break;
                    }
                } else if (((CloudApi) this.payload).userExternalId != null) {
                    ((CloudApi) this.payload).clearSession();
                }
                break;
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="case 1">
            case 1:
                Context context = (Context) this.target;
                util.ReadyLatch readyLatch = (util.ReadyLatch) this.payload;
                // The AudioManager is stored before the latch is released, so threads waiting on
                // the latch see it set.
                audio.AudioManagerHolder.audioManager = (AudioManager) context.getSystemService("audio");
                readyLatch.release();
                break;
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="case 2">
            case 2:
                // The target is one cache entry; payload[0] is the loaded body, and null or empty
                // counts as a failed load.
                HashMap map = (HashMap) this.target;
                String[] strArr = (String[]) this.payload;
                ArrayList arrayList = (ArrayList) map.get("delegates");
                String str = strArr[0];
                if (str != null && !str.isEmpty()) {
                    Pattern pattern = UrlCache.spacePattern;
                    // Checking find() first avoids building a new string when nothing matches the
                    // pattern.
                    if (pattern.matcher(str).find()) {
                        str = pattern.matcher(str).replaceAll(" ");
                    }
                    // Escape bare ampersands unless the data is JSON or wrapped in CDATA
                    if (!str.startsWith("{") && !str.contains("<![CDATA[")) {
                        str = str.replace("& ", "&amp; ");
                    }
                    // lastUpdate and data are written only on success, so a failed load keeps the
                    // previous data.
                    map.put("lastUpdate", new Date());
                    map.put("data", str);
                    int size = arrayList.size();
                    for (int i2 = 0; i2 < size; i2++) {
                        feeds.AccountConstantsBase accountConstantsBase = (feeds.AccountConstantsBase) arrayList.get(i2);
                        // Each delegate is called in its own try, so one throwing listener does
                        // not stop the rest.
                        try {
                            accountConstantsBase.onDataLoaded(str, (String) map.get("url"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // loadError exists only while the delegates are notified, because it is
                    // removed again below.
                    map.put("loadError", 1);
                    int size2 = arrayList.size();
                    for (int i3 = 0; i3 < size2; i3++) {
                        feeds.AccountConstantsBase accountConstantsBase2 = (feeds.AccountConstantsBase) arrayList.get(i3);
                        String url = (String) map.get("url");
                        accountConstantsBase2.onLoadFailed();
                    }
                }
                // Delegates are cleared after either outcome, so each registered delegate hears
                // about a load once; re-registering is needed for the next load.
                arrayList.clear();
                map.remove("connection");
                map.remove("loadError");
                break;
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="case 3">
            case 3:
                TrackLogManager trackLogManager = (TrackLogManager) this.target;
                Handler handler = (Handler) this.payload;
                // Only pending days inside the season range are queued, with both ends inclusive.
                // Days without a queued log are skipped.
                ArrayList pendingDayList = TrackLogManager.pendingDays;
                int size3 = pendingDayList.size();
                for (int i4 = 0; i4 < size3; i4++) {
                    String str2 = (String) pendingDayList.get(i4);
                    Date dateD = TrackLogManager.parseDay(str2);
                    if (!dateD.before((Date) AppState.settings.seasonRange.start) && !dateD.after((Date) AppState.settings.seasonRange.end)) {
                        // queueLock guards queuedLogs and the batch while a day's log is appended.
                        synchronized (TrackLogManager.queueLock) {
                            config.ConfigDictionary configDictionary2 = (config.ConfigDictionary) trackLogManager.queuedLogs.get(str2);
                            if (configDictionary2 != null) {
                                config.JsonArray uploadBatch = trackLogManager.uploadBatch;
                                if (uploadBatch != null) {
                                    uploadBatch.append(configDictionary2);
                                }
                            }
                        }
                    }
                }
                // The upload task is posted even when nothing was appended.
                handler.post(new DataLoadTask(trackLogManager, 0));
                break;
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="case 4">
            case 4:
                PushWooshManager.RTNotificationServiceExtension.handlePushMessage((PushWooshManager.RTNotificationServiceExtension) this.target, (PushMessage) this.payload);
                break;
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="case 5">
            case 5:
                com.google.firebase.messaging.q_2 messagingTask = (com.google.firebase.messaging.q_2) this.target;
                TaskCompletionSource completionSource = (TaskCompletionSource) this.payload;
                // Either the result or the thrown exception is forwarded, so the completion source
                // always completes.
                try {
                    completionSource.setResult(messagingTask.j());
                } catch (Exception e2) {
                    completionSource.setException(e2);
                }
                break;
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="case 6">
            case 6:
                DeepLinkActivity.c((DeepLinkActivity) this.target, (Uri) this.payload);
                break;
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="case 7">
            case 7:
                com.pushwoosh.d_2.a((com.pushwoosh.d_2) this.target, (AppIdChangedEvent) this.payload);
                break;
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="case 8">
            case 8:
                EventBus.b((Event) this.target, (List) this.payload);
                break;
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="case 9">
            case 9:
                com.pushwoosh.k.d_2.n((Callback) this.target, (com.pushwoosh.m.b_2) this.payload);
                break;
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="case 10">
            case 10:
                com.pushwoosh.s.b_2.k((Window) this.target, (insets.WindowListener) this.payload);
                break;
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="case 11">
            case 11:
                backnav.BackHandlingActivity._access$addObserverForBackInvoker((h0_2) this.target, (BackDispatcher) this.payload);
                break;
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="case 12">
            case 12:
                StateHolder stateHolder = (StateHolder) this.target;
                StateFunction stateFunction = (StateFunction) this.payload;
                // The new state is derived from the current one and stored before anyone is
                // notified.
                Object newState = stateFunction.apply(stateHolder.state);
                stateHolder.state = newState;
                util.StateDispatch stateDispatch = new util.StateDispatch(stateHolder, newState, 1);
                util.LooperHandler looperHandler = (util.LooperHandler) stateHolder.callbackHandler;
                // Notification is posted only while the callback looper's thread is alive. After
                // it dies, the state still changes but no callback is delivered.
                if (looperHandler.handler.getLooper().getThread().isAlive()) {
                    looperHandler.post(stateDispatch);
                    break;
                }
                break;
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="case 13">
            case 13:
                util.NetworkTypeMonitor networkMonitor = (util.NetworkTypeMonitor) this.target;
                Context context2 = (Context) this.payload;
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                context2.registerReceiver(new ReceiverCallback(networkMonitor, 15), intentFilter);
                break;
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="case 14">
            case 14:
                ReceiverCallback receiverCallback = (ReceiverCallback) this.target;
                Context context3 = (Context) this.payload;
                util.NetworkTypeMonitor networkMonitor2 = (util.NetworkTypeMonitor) receiverCallback.target;
                // Classify the active connection into a network type code
                int i = 0;
                ConnectivityManager connectivityManager = (ConnectivityManager) context3.getSystemService("connectivity");
                if (connectivityManager != null) {
                    NetworkInfo activeNetworkInfo = null;
                    boolean permitted = true;
                    try {
                        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    } catch (SecurityException unused) {
                        permitted = false;
                    }
                    if (permitted) {
                        // No active network, or one that is not connected, gives 1.
                        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                            i = 1;
                        } else {
                            int type = activeNetworkInfo.getType();
                            // The inputs are ConnectivityManager type constants: 1 Wi-Fi, 6 WiMAX,
                            // 0/4/5 mobile variants, 9 Ethernet. Any other type gives 8.
                            if (type == 1) {
                                i = 2;
                            } else if (type == 6) {
                                i = 5;
                            } else if (type != 0 && type != 4 && type != 5) {
                                i = type != 9 ? 8 : 7;
                            } else {
                                // Mobile is split by TelephonyManager subtype: 1/2 GPRS/EDGE, 13
                                // LTE, 18 IWLAN, 20 NR. Unlisted subtypes give 6.
                                switch (activeNetworkInfo.getSubtype()) {
                                    case 1:
                                    case 2:
                                        i = 3;
                                        break;
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 10:
                                    case 11:
                                    case 12:
                                    case 14:
                                    case 15:
                                    case 17:
                                        i = 4;
                                        break;
                                    case 13:
                                        i = 5;
                                        break;
                                    case 18:
                                        i = 2;
                                        break;
                                    case 20:
                                        i = 9;
                                        break;
                                    default:
                                        i = 6;
                                        break;
                                }
                            }
                        }
                    }
                }
                // Code 5 is not reported directly; a telephony callback is registered with the
                // monitor's executor. Any RuntimeException from these calls falls back to
                // reporting 5.
                if (i == 5) {
                    try {
                        TelephonyManager telephonyManager = (TelephonyManager) context3.getSystemService("phone");
                        // Acts as a null check: a missing telephony service throws
                        // NullPointerException, which takes the fallback path.
                        telephonyManager.getClass();
                        util.TelephonyListener telephonyListener = new util.TelephonyListener(networkMonitor2);
                        telephonyManager.registerTelephonyCallback((Executor) networkMonitor2.executor, telephonyListener);
                        telephonyManager.unregisterTelephonyCallback(telephonyListener);
                    } catch (RuntimeException unused2) {
                        networkMonitor2.updateNetworkType(5);
                    }
                } else {
                    networkMonitor2.updateNetworkType(i);
                }
                break;
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="case 15">
            case 15:
                appcheck.TokenManager tokenManager = (appcheck.TokenManager) this.target;
                TaskCompletionSource tokenSource = (TaskCompletionSource) this.payload;
                String str3 = appcheck.TokenStorage.logger.tag;
                appcheck.TokenStorage tokenStorage = tokenManager.storage;
                inject.LazyValue lazyPrefs = tokenStorage.prefs;
                String string = ((SharedPreferences) lazyPrefs.get()).getString("com.google.firebase.appcheck.TOKEN_TYPE", null);
                String string2 = ((SharedPreferences) lazyPrefs.get()).getString("com.google.firebase.appcheck.APP_CHECK_TOKEN", null);
                appcheck.StoredToken storedToken = null;
                // A token is restored only when both the type key and the token key are present.
                if (string != null && string2 != null) {
                    try {
                        if (string == null) {
                            throw new NullPointerException("Name is null");
                        }
                        // "DEFAULT_APP_CHECK_TOKEN" means the JSON form written by kind 16, and
                        // "UNKNOWN_APP_CHECK_TOKEN" means a raw token string. Any other name
                        // throws IllegalArgumentException.
                        int tokenType = 2;
                        if (string.equals("DEFAULT_APP_CHECK_TOKEN")) {
                            tokenType = 1;
                        } else if (!string.equals("UNKNOWN_APP_CHECK_TOKEN")) {
                            throw new IllegalArgumentException("No enum constant com.google.firebase.appcheck.internal.StorageHelper.TokenType."
                                    .concat(string));
                        }
                        int ordinal = compat.IntEnums.ordinalOf(tokenType);
                        if (ordinal == 0) {
                            storedToken = appcheck.StoredToken.fromJson(string2);
                        } else if (ordinal == 1) {
                            storedToken = appcheck.StoredToken.fromRawToken(string2);
                        } else {
                            Log.e(str3, "Reached unreachable section in #retrieveAppCheckToken()", null);
                        }
                    } catch (IllegalArgumentException e3) {
                        Log.e(str3, com.google.android.filament.utils.a_2.n("Failed to parse TokenType of stored token  with type [", string, "] with exception: ").append(e3.getMessage()).toString(), null);
                        SharedPreferences.Editor editorEdit = ((SharedPreferences) lazyPrefs.get()).edit();
                        editorEdit.remove("com.google.firebase.appcheck.APP_CHECK_TOKEN").remove("com.google.firebase.appcheck.TOKEN_TYPE").apply();
                    }
                }
                // An already cached token is kept when nothing could be restored.
                if (storedToken != null) {
                    tokenManager.cachedToken = storedToken;
                }
                // Completes with null whether or not a token was restored; callers learn the
                // outcome from cachedToken.
                tokenSource.setResult(null);
                break;
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="case 16">
            case 16:
                appcheck.TokenManager tokenManager2 = (appcheck.TokenManager) this.target;
                appcheck.StoredToken newToken = (appcheck.StoredToken) this.payload;
                inject.LazyValue lazyPrefs2 = tokenManager2.storage.prefs;
                // Writes the JSON form (token, receivedAt, expiresIn) tagged DEFAULT, which kind
                // 15 reads back with fromJson.
                if (newToken instanceof appcheck.StoredToken) {
                    SharedPreferences.Editor editorEdit2 = ((SharedPreferences) lazyPrefs2.get()).edit();
                    String serialized = null;
                    try {
                        JSONObject jSONObject = new JSONObject();
                        jSONObject.put("token", newToken.token);
                        jSONObject.put("receivedAt", newToken.receivedAt);
                        jSONObject.put("expiresIn", newToken.expiresIn);
                        serialized = jSONObject.toString();
                    } catch (JSONException e4) {
                        Log.e("eb.b", "Could not serialize token: " + e4.getMessage());
                    }
                    editorEdit2.putString("com.google.firebase.appcheck.APP_CHECK_TOKEN", serialized).putString("com.google.firebase.appcheck.TOKEN_TYPE", "DEFAULT_APP_CHECK_TOKEN").apply();
                } else {
                    ((SharedPreferences) lazyPrefs2.get()).edit().putString("com.google.firebase.appcheck.APP_CHECK_TOKEN", newToken.token).putString("com.google.firebase.appcheck.TOKEN_TYPE", "UNKNOWN_APP_CHECK_TOKEN").apply();
                }
                break;
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="case 17">
            case 17:
                exec.TaskQueue taskQueue = (exec.TaskQueue) this.target;
                Runnable runnable = (Runnable) this.payload;
                // Throws NullPointerException before running the task if the queue is null.
                taskQueue.getClass();
                try {
                    runnable.run();
                    break;
                } finally {
                    taskQueue.runNext();
                }
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="case 18">
            case 18:
                ((fonts.FontCallback) this.target).deliverTypeface((Typeface) this.payload);
                break;
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="case 19">
            case 19:
                player.PlayerController playerController = (player.PlayerController) this.target;
                ConditionsTextHolder conditionsTextHolder = (ConditionsTextHolder) this.payload;
                // Acknowledged updates are subtracted, and the state is applied only when the
                // count reaches exactly 0, once per batch.
                int remaining = playerController.pendingUpdates -= conditionsTextHolder.ackCount;
                // A reason from any acknowledgement in the batch is kept until the batch is
                // applied.
                if (conditionsTextHolder.hasReason) {
                    playerController.pendingReason = conditionsTextHolder.reason;
                    playerController.hasPendingReason = true;
                }
                if (remaining == 0) {
                    MediaTimeline timeline = ((LiftsRefresh) conditionsTextHolder.state).timeline;
                    // When the timeline changes from non-empty to empty, the masked index and
                    // position reset to -1 and 0.
                    if (!playerController.state.timeline.isEmpty() && timeline.isEmpty()) {
                        playerController.maskIndex = -1;
                        playerController.maskPositionMs = 0L;
                    }
                    if (!timeline.isEmpty()) {
                        List list2 = Arrays.asList(((player.PlaylistTimeline) timeline).timelines);
                        // There must be exactly one child timeline per source holder; they are
                        // paired by index.
                        util.Checks.checkArgument(list2.size() == playerController.sourceHolders.size());
                        for (int i6 = 0; i6 < list2.size(); i6++) {
                            ((Page) playerController.sourceHolders.get(i6)).timeline = (MediaTimeline) list2.get(i6);
                        }
                    }
                    boolean positionChanged = true;
                    // Long.MIN_VALUE + 1, used here as "no position".
                    long j = -9223372036854775807L;
                    if (playerController.hasPendingReason) {
                        // The position counts as unchanged when both the period and the requested
                        // position equal the current state.
                        if (((LiftsRefresh) conditionsTextHolder.state).periodId.equals(playerController.state.periodId)
                                && ((LiftsRefresh) conditionsTextHolder.state).requestedPositionUs == playerController.state.positionUs) {
                            positionChanged = false;
                        }
                        if (positionChanged) {
                            // A content period's requested position is shifted into window time.
                            // Example: 2,000,000 us requested with positionInWindowUs 500,000
                            // gives 2,500,000. Ad periods and empty timelines use the value as is.
                            if (!timeline.isEmpty() && !((LiftsRefresh) conditionsTextHolder.state).periodId.isAd()) {
                                LiftsRefresh liftsRefresh2 = (LiftsRefresh) conditionsTextHolder.state;
                                PeriodInfo periodInfo = playerController.period;
                                timeline.getPeriodByUid(liftsRefresh2.periodId.periodUid, periodInfo);
                                j = liftsRefresh2.requestedPositionUs + periodInfo.positionInWindowUs;
                            } else {
                                j = ((LiftsRefresh) conditionsTextHolder.state).requestedPositionUs;
                            }
                        }
                    } else {
                        j = -9223372036854775807L;
                        positionChanged = false;
                    }
                    // Cleared before applying, so the next batch starts without a stale reason.
                    playerController.hasPendingReason = false;
                    playerController.applyState((LiftsRefresh) conditionsTextHolder.state, 1, positionChanged, playerController.pendingReason, j, -1, false);
                    break;
                }
                break;
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="case 20">
            case 20:
                ((analytics.MetricsReporter) this.target).session.reportTrackChangeEvent((TrackChangeEvent) this.payload);
                break;
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="case 21">
            case 21:
                ((analytics.MetricsReporter) this.target).session.reportNetworkEvent((NetworkEvent) this.payload);
                break;
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="case 22">
            case 22:
                ((analytics.MetricsReporter) this.target).session.reportPlaybackErrorEvent((PlaybackErrorEvent) this.payload);
                break;
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="case 23">
            case 23:
                ((analytics.MetricsReporter) this.target).session.reportPlaybackMetrics((PlaybackMetrics) this.payload);
                break;
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="case 24">
            case 24:
                ((analytics.MetricsReporter) this.target).session.reportPlaybackStateEvent((PlaybackStateEvent) this.payload);
                break;
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="case 25">
            case 25:
                render.AudioEventDispatcher eventDispatcher = (render.AudioEventDispatcher) this.target;
                // Waits for any current holder of the counters' lock
                synchronized ((player.RenderCounters) this.payload) {
                }
                PreDrawListener preDrawListener = eventDispatcher.listener;
                String str4 = NoticeClickListener.tag;
                analytics.AnalyticsHub analyticsHub = preDrawListener.owner.analyticsHub;
                analyticsHub.sendEvent(analyticsHub.eventTimeFor((source.PeriodId) analyticsHub.periodQueue.readingPeriodId), 1013, new analytics.EventAction(18));
                break;
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="case 26">
            case 26:
                results.ResultHolder resultHolder = (results.ResultHolder) this.target;
                render.AudioTrackConfig trackConfig = (render.AudioTrackConfig) this.payload;
                render.AudioEventDispatcher eventDispatcher2 = ((AudioRenderer) resultHolder.owner).eventDispatcher;
                Handler handler2 = eventDispatcher2.handler;
                // With no handler, the audio config is dropped without notification.
                if (handler2 != null) {
                    handler2.post(new render.AudioEventTask(eventDispatcher2, trackConfig, 2));
                    break;
                }
                break;
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="case 27">
            case 27:
                PlayerView.a((PlayerView) this.target, (Bitmap) this.payload);
                break;
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="case 28">
            case 28:
                inject.OptionalValueProvider optionalProvider = (inject.OptionalValueProvider) this.target;
                providers.ValueProvider valueProvider = (providers.ValueProvider) this.payload;
                // A provider can be supplied only once; a second call throws before taking the
                // lock.
                if (optionalProvider.delegate != inject.OptionalValueProvider.EMPTY) {
                    throw new IllegalStateException("provide() can be called only once.");
                }
                providers.ProviderHandler providerHandler;
                // The handler is taken, cleared and replaced by the delegate in one locked step.
                // It is then invoked outside the lock.
                synchronized (optionalProvider) {
                    providerHandler = optionalProvider.handler;
                    optionalProvider.handler = null;
                    optionalProvider.delegate = valueProvider;
                }
                providerHandler.handle(valueProvider);
                break;
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="default">
            default:
                inject.ProviderSet providerSet = (inject.ProviderSet) this.target;
                providers.ValueProvider valueProvider2 = (providers.ValueProvider) this.payload;
                synchronized (providerSet) {
                    // A null values list means the set is not resolved yet, so the provider is
                    // queued. Otherwise it is resolved immediately with get() while the lock is
                    // held.
                    if (providerSet.values == null) {
                        providerSet.pendingProviders.add(valueProvider2);
                    } else {
                        providerSet.values.add(valueProvider2.get());
                    }
                }
                break;
            // </editor-fold>
        }
    }
}
