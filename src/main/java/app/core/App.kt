/*
 * Holds the process-wide state of the app as static companion fields and fills them in onCreate:
 * contexts, resources, package facts, the shared OkHttp client, the Firebase services and the
 * stored server configuration. The companion helpers read that state to do the app's work. They
 * send the auth and resort-config requests through httpClient, show dialogs, spinners and toasts
 * on the current hostActivity, log analytics events and send local broadcasts. The activity
 * callbacks keep hostActivity and currentActivity up to date, and the process lifecycle callbacks
 * keep inForeground current and choose the storage mode. onCreate must finish before any helper
 * that reads a lateinit field is called.
 */
package app.core

import dialog.AlertBuilder
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Resources
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.TextUtils
import android.widget.Toast
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.dispatch.BaseMainActivity
import app.dispatch.PromptDialogListener
import com.google.firebase.appcheck.FirebaseAppCheck
import okhttp3.OkHttpClient
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import ee.ActionCallback
import com.google.ar.core.ArCoreApk
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.welriria.SNOWKING.R
import com.welriria.apis.EmailDialog
import com.welriria.apis.OnboardingFragment
import com.welriria.apis.SpinnerFragment
import model.ConfigDictionary
import okhttp3.CacheControl
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.internal.connection.RealCall
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import android.content.pm.PackageManager
import android.view.ContextThemeWrapper
import model.JsonArray
import runner.ShortcutRunnable
import shortcut.ShortcutBuilder
import java.io.File
import java.io.Serializable
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Registers itself for both kinds of callbacks in onCreate. The LifecycleOwner callbacks therefore
 * follow the whole process, while the Activity callbacks fire once for each activity.
 */
open class ResortApp : Application(), DefaultLifecycleObserver, Application.ActivityLifecycleCallbacks {

    /**
     * Only debugMode is volatile, and nothing else here is synchronized, so a write from a
     * background thread has no guaranteed visibility on other threads.
     */
    companion object {
        @JvmField var loaded = false
        @JvmField var arSupported = false
        @JvmField var showingSpinner = false
        @JvmField var configLoaded = false
        @JvmField var hasAppUpdate = false
        @JvmField var loggedIn = false
        @JvmField var isActive = false
        @JvmField var appLanguage: String? = null
        @JvmField var pendingRefresh = false
        @JvmField var useCloud = false
        @JvmField var apiBaseUrl: String? = null
        /**
         * Assigned first in onCreate; the drawable helpers call getDrawable on it.
         */
        lateinit var instance: ResortApp
        /**
         * authenticate starts a request only while this is null.
         */
        @JvmField var authCall: RealCall? = null
        /**
         * Non-null while a spinner fragment is attached; showSpinner uses it to decide between
         * adding and removing.
         */
        @JvmField var spinnerFragment: SpinnerFragment? = null
        @JvmField var initialized = false
        @JvmField var analytics: FirebaseAnalytics? = null
        @JvmField var authManager: FirebaseAppCheck? = null
        @JvmField var firebaseAuth: FirebaseAuth? = null
        @JvmField var connectivityManager: ConnectivityManager? = null
        @JvmField var density = 0f
        @JvmField var sessionCount = 0
        /**
         * fetchResortConfig starts a request only while this is null; it stays null when building
         * the request throws, so a later call tries again.
         */
        @JvmField var configCall: RealCall? = null
        @JvmField var cloudEnabled = false
        /**
         * Set by the process onStart and onStop; showSpinner adds a spinner only while this is
         * true.
         */
        @JvmField var inForeground = false
        /**
         * Set when a BaseMainActivity is created and cleared when it is destroyed; every dialog
         * and toast helper does nothing while it is null.
         */
        @JvmField var hostActivity: BaseMainActivity? = null
        /**
         * Cleared only if the paused or destroyed activity is the same instance. If A is destroyed
         * after B has resumed, B stays current.
         */
        @JvmField var currentActivity: Activity? = null
        @Volatile @JvmField var debugMode = false
        lateinit var appContext: Context
        lateinit var resources: Resources
        lateinit var resortApi: ResortConfig
        @JvmField var storageMode: StorageMode? = null
        lateinit var localBroadcaster: LocalBroadcastManager
        lateinit var httpClient: UrlCache
        @JvmField var versionCode: Int = 0
        @JvmField var cacheDir: File? = null
        lateinit var configuration: ConfigDictionary
        @JvmField var visible = false
        @JvmField val transparentDrawable = ColorDrawable(0)
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, the age up to which refreshAuthToken reuses a
         * stored token.
         */
        @JvmField val dayMillis: Long = 86400000L
        @JvmField var started = true
        @JvmField val mainHandler = Handler(Looper.getMainLooper())
        /**
         * checkArAvailability compares this with 10 and 18, and onCreate(owner) compares it with
         * 17.
         */
        @JvmField var arAvailability = 1
        /**
         * Empty until onCreate reads it from resources; dispatch matches link schemes against it.
         */
        @JvmField var urlScheme: String = ""
        /**
         * Appended without URL encoding to the query string in authenticate.
         */
        @JvmField var authId: String = ""
        @JvmField var appName: String = ""
        @JvmField var versionName: String = ""
        @JvmField var packageName: String = ""
        @JvmField val syncLock = Any()
        /** The application context themed with the app's theme, for views drawn outside a page. */
        lateinit var themeContext: Context
        /** The app's private files folder (filesDir). */
        lateinit var dataDir: File
        /** Set on devices that cannot place calls or send SMS. */
        @JvmField var noTelephony = false
        /** The title for a page opened from a push link. */
        @JvmField var pageTitle: String? = null

        /**
         * Opens a pushed link (kind 1): one of the app's own links goes to the host activity as a
         * view intent, which its link handling acts on; any other opens as a web page (extra: its title).
         */
        @JvmStatic
        fun dispatch(target: Any?, kind: Int, extra: Any?) {
            // Without a String target or a host activity the link is dropped without any notice.
            val link = target as? String ?: return
            val activity = hostActivity ?: return
            val uri = Uri.parse(link)
            // A link counts as the app's own if either its scheme equals urlScheme or its host
            // equals the fixed host.
            if (uri.scheme == urlScheme || uri.host == "summitapps.example") {
                // The intent names the host activity's own class, so the link returns to that
                // activity and not to another app that could handle the URI.
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri, activity, activity.javaClass))
            } else {
                // extra is passed on only when it is a String; otherwise the page opens without a
                // title.
                activity.showFragment(com.welriria.apis.WebViewController.newInstance(link, extra as? String))
            }
        }

        /** The age unit of a cached leader picture, an hour: pictures five units old are fetched again. */
        @JvmField val cacheUnitMillis: Long = 3600000L

        /**
         * Hands a reloaded master list to the host activity, which builds its menu list from it.
         */
        @JvmStatic
        fun refreshMasterViews() {
            // Does nothing without a host activity; resortApi must already be set, or the lateinit
            // read throws.
            val activity = hostActivity
            if (activity != null) {
                activity.configStore = resortApi.masterViews.get("viewItems") as JsonArray?
            }
        }

        /**
         * A non-null message shows a spinner and null removes it. A second message while a spinner
         * is already shown, or while the app is in the background, is ignored, so the text of a
         * showing spinner never changes.
         */
        @JvmStatic
        fun showSpinner(message: String?) {
            val activity = hostActivity
            if (activity != null) {
                val fragmentManager = activity.supportFragmentManager
                if (message != null) {
                    if (spinnerFragment == null && inForeground) {
                        val transaction = fragmentManager.beginTransaction()
                        val spinner = SpinnerFragment()
                        spinner.setArguments(Bundle())
                        spinner.message = message
                        spinnerFragment = spinner
                        // The four animations cover enter, exit, pop-enter and pop-exit.
                        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                        transaction.add(R.id.spinnerContainer, spinner, "spinner")
                        // commitAllowingStateLoss allows this after the activity has saved its
                        // state, but the change can then be lost when that state is restored.
                        transaction.commitAllowingStateLoss()
                    }
                } else if (spinnerFragment != null) {
                    val transaction = fragmentManager.beginTransaction()
                    transaction.remove(spinnerFragment!!)
                    transaction.commitAllowingStateLoss()
                    // Cleared after the removal so that the next non-null message can add a fresh
                    // spinner.
                    spinnerFragment = null
                }
            }
        }

        // Cancels all pending network work and resets state for a season switch
        @JvmStatic
        fun resetSession() {
            // The resort config is reloaded before the preferences and caches are cleared.
            resortApi.loadResortConfig()
            AppPreferences.clearUnlisted()
            ConfigUtils.clearCache()
            val client = httpClient
            // UrlCache.client is the OkHttp client built in onCreate; cancelAll aborts both queued
            // and running calls.
            UrlCache.client!!.dispatcher.cancelAll()
            // Each entry is a map; if its "connection" value is an ExecutorService, shutdownNow
            // interrupts its running tasks and drops its queued ones.
            for (task in client.entries) {
                val connection = task["connection"]
                if (connection is ExecutorService) {
                    connection.shutdownNow()
                }
            }
            // The list is replaced with a new one rather than cleared in place.
            client.entries = ArrayList()
            // evictAll can throw IOException, and cache!! throws when no cache is set. Both are
            // caught so that the reset still goes on to the broadcast.
            try {
                UrlCache.client!!.cache!!.evictAll()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The broadcast is delivered synchronously, so receivers see the cleared caches before
            // the tracker flags and track log are reset.
            broadcastAction(".switchSeason")
            LocationTracker.getInstance().clearFlags(31)
            TrackLogManager.reset()
        }

        /**
         * Shows the alert only with a host activity and only when called on the main thread; calls
         * from other threads are dropped without any notice.
         */
        @JvmStatic
        fun showNoInternetAlert(title: String?) {
            if (hostActivity != null && Looper.getMainLooper().isCurrentThread) {
                val builder = AlertBuilder(hostActivity!!, R.style.DialogTheme)
                val params = builder.setTitle(title).params
                params.iconId = R.drawable.ic_dialog_alert
                params.message = "There is no internet connection"
                builder.setNegativeButton("OK", PromptDialogListener(10))
                hostActivity!!.showAlertDialog(builder.create(), "ReachableAlert", true, true)
            }
        }

        /**
         * Unless invalidate is set, a stored token dated within the last day ends the call at once
         * with callback(null, null) and no request. For example, a token saved 23 hours ago is
         * reused, while one saved 25 hours ago leads to a new App Check request.
         */
        @JvmStatic
        fun refreshAuthToken(invalidate: Boolean, callback: ActionCallback?) {
            if (!invalidate) {
                val at = AppPreferences.getString("appAuthToken")
                val atDateStr = AppPreferences.getString("appAuthTokenDate")
                if (at != null && atDateStr != null) {
                    val atDate = DateParser.parse(atDateStr)
                    // The test is strictly after, so a token exactly 86,400,000 ms old is fetched
                    // again.
                    if (atDate != null && atDate.after(Date(System.currentTimeMillis() - dayMillis))) {
                        if (callback != null) {
                            callback.onResult(null, null)
                        }
                        return
                    }
                }
            }
            // authManager is set in onCreate; before that, !! throws.
            val manager = authManager!!
            // Passing invalidate as forceRefresh makes App Check skip its cached token.
            // AuthCompletionListener receives the caller's callback.
            manager.getAppCheckToken(invalidate)
                    .addOnCompleteListener(AuthCompletionListener(callback, 0))
        }

        /**
         * Picks the headers in this order: an RT-Signature when authString is given, otherwise an
         * RT-AccessKey in cloud mode, otherwise no extra header.
         */
        @JvmStatic
        fun authenticate(authString: String?, callback: ActionCallback?) {
            if (authCall == null) {
                val apiKey = resortApi.getResortId()
                // The resort id and authId go into the query without encoding.
                val url = "https://api.app.example/api/v1/auth?app_id=$apiKey&auth_id=$authId"
                val builder = Request.Builder()
                builder.url(url)
                // Stays empty unless cloud mode sets it, so the signature and no-header cases POST
                // an empty body.
                var body = ""
                val extHeader: Headers?
                if (authString != null) {
                    val ehB = Headers.Builder()
                    ehB.add("RT-Signature", authString)
                    extHeader = ehB.build()
                } else if (useCloud) {
                    // The access key is built from two characters of the token and then has them swapped in
                    val token = ConfigUtils.buildToken(0, false)
                    // The token needs at least 8 characters, or these index reads throw
                    // StringIndexOutOfBoundsException.
                    val charC: Char = token[4]
                    val charW: Char = token[7]
                    // The seed is the product of the two character codes. For example, 'a' (97)
                    // and 'b' (98) give 9506.
                    val keyBA = ConfigUtils.buildToken(charC.code * charW.code, false)
                    // After this swap, position 4 of the key holds the token's character 7, and
                    // position 7 holds the token's character 4.
                    keyBA.setCharAt(4, charW)
                    keyBA.setCharAt(7, charC)
                    val ehB = Headers.Builder()
                    ehB.add("RT-AccessKey", keyBA.toString())
                    extHeader = ehB.build()
                    body = "{\"token\":\"$token\"}"
                } else {
                    extHeader = null
                }
                builder.method("POST", body.toRequestBody("application/json;charset=UTF-8".toMediaType()))
                if (extHeader != null) {
                    // headers() replaces every header set so far with extHeader.
                    builder.headers(extHeader)
                }
                val request = builder.build()
                authCall = httpClient.fetchOrNull(request, ResponseCallback(callback, 0))
            }
        }

        /**
         * Uses the index -1 and no tag.
         */
        @JvmStatic
        fun broadcastAction(intentAction: String?) {
            broadcastWithExtras(intentAction, -1, null as Serializable?)
        }

        @JvmStatic
        fun broadcastWithExtras(intentAction: String?, index: Int, tag: Serializable?) {
            val intent = Intent(intentAction)
            intent.putExtra("noteIndex", index)
            if (tag != null) {
                intent.putExtra("noteTag", tag)
            }
            // sendBroadcastSync runs every matching receiver on the calling thread before it
            // returns. Receivers must register the exact action string, leading dot included.
            localBroadcaster.sendBroadcastSync(intent)
        }

        /**
         * A transient result (ARCore still checking) schedules BackgroundTask(1) on the main
         * thread 200 ms later. The current, possibly transient, answer is still written to
         * arSupported now.
         */
        @JvmStatic
        fun checkArAvailability() {
            val availability = ArCoreApk.getInstance().checkAvailability(appContext)
            if (availability.isTransient) {
                mainHandler.postDelayed(BackgroundTask(1), 200L)
            }
            val supported = availability.isSupported
            // When arAvailability is 10 or 18, arSupported is false whatever ARCore reports.
            if (arAvailability != 10 && arAvailability != 18) {
                arSupported = supported
            } else {
                arSupported = false
            }
        }

        /**
         * When not in cloud mode, flags 1, or a network with cloudFirstRun unset, activates the
         * Drive mirror and returns. Every other case, and cloud mode always, falls through to the
         * local mode. For example, flags 0 while offline selects LocalStorageMode.
         */
        @JvmStatic
        fun switchStorage(flags: Int) {
            // && binds tighter than ||, so flags == 1 alone is enough.
            if (!useCloud && (flags == 1 || isNetworkAvailable() && !AppPreferences.getBooleanPref("cloudFirstRun"))) {
                DriveMirrorManager.getInstance().activate();
                return;
            }
            val sm = storageMode;
            if (sm != null) {
                // A mode that is already LocalStorageMode is left active.
                if (sm.javaClass != LocalStorageMode::class.java) {
                    sm.deactivate();
                }
            }
            // A single LocalStorageMode is created lazily and reused.
            if (LocalStorageMode.instance == null) {
                val localMode = LocalStorageMode();
                LocalStorageMode.instance = localMode;
            }
            val localMode = LocalStorageMode.instance;
            if (useCloud) {
                try {
                    // A failed import is printed and ignored, so the switch to local storage still
                    // completes.
                    TrackLogManager.importRawPath();
                } catch (exception: Exception) {
                    exception.printStackTrace();
                }
            }
            localMode!!.isActive = false;
            storageMode = LocalStorageMode.instance;
            // Stored as the string "0", which onStart reads back through getNumericStringPrefIntValue.
            AppPreferences.prefs.edit().putString("pref_useCloud", Integer.toString(0)).apply();
            // Called only after both storageMode and the stored preference point at local mode.
            StorageMode.refreshSelection();
        }

        /**
         * SRC_ATOP paints tintColor over the opaque pixels and keeps the icon's alpha. An unknown
         * id makes getDrawable throw Resources.NotFoundException.
         */
        @JvmStatic
        fun getTintedDrawable(resIntID: Int, tintColor: Int): Drawable? {
            val icon = instance.getDrawable(resIntID)
            icon!!.setColorFilter(BlendModeColorFilter(tintColor, BlendMode.SRC_ATOP))
            return icon
        }

        /**
         * Unlike getTintedDrawable, an unknown name returns null instead of throwing.
         */
        @JvmStatic
        fun getTintedDrawableByName(tintColor: Int, resName: String?): Drawable? {
            val ri = getDrawableResId(resName)
            if (ri > 0) {
                val icon = instance.getDrawable(ri)
                icon!!.setColorFilter(BlendModeColorFilter(tintColor, BlendMode.SRC_ATOP))
                return icon
            }
            return null
        }

        @JvmStatic
        fun getDrawableByName(resName: String?): Drawable? {
            val ri = getDrawableResId(resName)
            return if (ri > 0) instance.getDrawable(ri) else null
        }

        /**
         * A missing resource returns the name itself, so "welcome_title" with no such string gives
         * back "welcome_title".
         */
        @JvmStatic
        fun getStringByName(resName: String?): String? {
            val ri = resources.getIdentifier(resName, "string", packageName)
            return if (ri != 0) resources.getString(ri) else resName
        }

        /**
         * The name is lowercased to match resource naming, so "Snow_Icon" looks up "snow_icon". A
         * null name or no match gives 0.
         */
        @JvmStatic
        fun getDrawableResId(resName: String?): Int {
            if (resName == null)
                return 0
            return resources.getIdentifier(resName.lowercase(Locale.getDefault()), "drawable", packageName)
        }

        /**
         * Sends one request at a time, guarded by configCall like authenticate. AccessCallback(0)
         * receives the response.
         */
        @JvmStatic
        fun fetchResortConfig() {
            if (configCall == null) {
                val url = "https://functions.app.example/getResortConfig?resortId=" + resortApi.getResortId()
                val callback = AccessCallback(0)
                val client = httpClient
                var call: RealCall?
                try {
                    val builder = Request.Builder()
                    builder.url(url)
                    val control = CacheControl.FORCE_NETWORK
                    val cacheControl = control.toString()
                    // FORCE_NETWORK renders as "no-cache", so the else branch sets that header and
                    // the HTTP cache is bypassed.
                    if (cacheControl.length == 0) {
                        builder.removeHeader("Cache-Control")
                    } else {
                        builder.header("Cache-Control", cacheControl)
                    }
                    val request = builder.build()
                    call = client.startCall(0, request, callback)
                } catch (e: Exception) {
                    e.printStackTrace()
                    call = null
                }
                configCall = call
            }
        }

        @JvmStatic
        fun logGpsEvent(details: String?) {
            val bundle = Bundle(1)
            bundle.putString("app_gps_event_type", details)
            logEvent(bundle, "app_gps_event")
        }

        /**
         * Nothing is logged in cloud mode. analytics!! requires onCreate to have run.
         */
        @JvmStatic
        fun logEvent(params: Bundle?, name: String) {
            if (!useCloud) {
                analytics!!.logEvent(name, params)
            }
        }

        /**
         * screen_view, screen_class and screen_name are the standard Analytics names for screen
         * tracking.
         */
        @JvmStatic
        fun logScreenView(screen: String?, category: String?) {
            val bundle = Bundle(2)
            bundle.putString("screen_class", screen)
            bundle.putString("screen_name", category)
            logEvent(bundle, "screen_view")
        }

        @JvmStatic
        fun isNetworkAvailable(): Boolean {
            // True whenever a default network exists; whether it actually reaches the internet is
            // not checked.
            return connectivityManager!!.activeNetwork != null
        }

        /**
         * A config that parses replaces the one in memory and is stored with its valid date reset.
         * Parse or cast failures are printed and leave the current config in place.
         */
        @JvmStatic
        fun loadConfiguration(dict: String?) {
            try {
                val configuration: ConfigDictionary? = ConfigUtils.parseConfig(dict) as ConfigDictionary?
                if (configuration != null) {
                    this.configuration = configuration
                    AppPreferences.putString("configurationDictionary_1", dict)
                    AppPreferences.putDate("configurationValidDate_1", null)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Adds a fixed "Check for Update" shortcut to the ones passed in and publishes them all on
         * a new single-thread executor, off the caller's thread.
         */
        @JvmStatic
        fun addShortcuts(vararg shortcuts: ShortcutBuilder?) {
            val shortcutList = ArrayList(listOf(*shortcuts))
            val context = appContext
            val sb = ShortcutBuilder()
            sb.context = context
            sb.id = "id1"
            sb.label = "Check for Update"
            sb.icon = IconCompat.createWithResource(context, R.drawable.square_and_arrow)
            // If app_urlScheme is missing, getStringByName returns the name itself, and that name
            // becomes the scheme.
            sb.intents = arrayOf(Intent("android.intent.action.VIEW", Uri.parse(getStringByName("app_urlScheme") + "://shortcut/update")))
            if (TextUtils.isEmpty(sb.label)) {
                throw IllegalArgumentException("Shortcut must have a non-empty label")
            }
            val intents = sb.intents
            if (intents == null || intents.size == 0) {
                throw IllegalArgumentException("Shortcut must have an intent")
            }
            shortcutList.add(sb)
            Executors.newSingleThreadExecutor().execute(ShortcutRunnable(shortcutList, 2))
        }

        /**
         * With a null message the dialog shows only the title and icon.
         */
        @JvmStatic
        fun showWarning(title: String?, message: String?) {
            if (hostActivity != null) {
                val activity = hostActivity!!
                val builder = AlertBuilder(activity, R.style.DialogTheme)
                val titled = builder.setTitle(title)
                titled.params.iconId = R.drawable.ic_dialog_alert
                titled.setNegativeButton("OK", PromptDialogListener(9))
                if (message != null) {
                    builder.params.message = message
                }
                activity.showAlertDialog(builder.create(), "WarnAlert", false, false)
            }
        }

        /**
         * ex is dereferenced with !! once a host activity exists. For IOException("Upload failed")
         * caused by an exception with the message "timeout", the title is "Upload failed" and the
         * body is "timeout".
         */
        @JvmStatic
        fun showError(ex: Exception?) {
            if (hostActivity != null) {
                val activity = hostActivity!!
                val builder = AlertBuilder(activity, R.style.DialogTheme)
                val titled = builder.setTitle(ex!!.message)
                titled.params.iconId = R.drawable.ic_dialog_alert
                titled.setNegativeButton("OK", PromptDialogListener(8))
                if (ex.cause != null) {
                    builder.params.message = ex.cause!!.message
                }
                activity.showAlertDialog(builder.create(), "ErrorAlert", false, false)
            }
        }

        /**
         * The message is placed inside the markup, so any HTML in it is rendered as well. Gravity
         * 0 or less keeps the toast's default position.
         */
        @JvmStatic
        fun showToast(gravity: Int, message: String?) {
            val activity = hostActivity
            if (activity != null) {
                val toast = Toast.makeText(activity,
                        Html.fromHtml("<font color='#ff0000' size='+2'><b>$message</b></font>", Html.FROM_HTML_MODE_LEGACY),
                        Toast.LENGTH_SHORT)
                if (gravity > 0) {
                    toast.setGravity(gravity, 0, 0)
                }
                toast.show()
            }
        }

        /**
         * The positive button is always present; the negative one is added only when negTitle is
         * non-null. Each button's AlertClickListener gets its action string.
         */
        @JvmStatic
        fun showTrackingAlert(title: String?, message: String?, posTitle: String?, negTitle: String?, posAction: String?, negAction: String?) {
            if (hostActivity != null) {
                val activity = hostActivity!!
                val builder = AlertBuilder(activity, R.style.DialogTheme)
                builder.params.iconId = R.mipmap.ic_launcher
                builder.setTitle(title).params.message = message
                builder.setPositiveButton(posTitle, AlertClickListener(posAction, 0))
                if (negTitle != null) {
                    builder.setNegativeButton(negTitle, AlertClickListener(negAction, 1))
                }
                activity.showAlertDialog(builder.create(), "TrackingAlert", false, true)
            }
        }
    }

    /**
     * Fills the process state before any class that reads it while loading (AppPreferences, the
     * broadcast actions, BaseMainActivity's companion) is touched, then loads the resort and starts
     * the calls to the server.
     */
    override fun onCreate() {
        super<Application>.onCreate()
        // Set first because the helpers called later in this method go through the companion.
        instance = this
        appContext = applicationContext
        // Qualified with the class name, because an unqualified resources, packageName or cacheDir
        // here would refer to the Application's own inherited properties and not to the companion
        // fields.
        ResortApp.resources = resources
        ResortApp.packageName = packageName
        ResortApp.cacheDir = cacheDir
        ResortApp.dataDir = filesDir
        themeContext = ContextThemeWrapper(this, R.style.AppTheme)
        val info = packageManager.getPackageInfo(packageName, 0)
        versionCode = info.versionCode
        // Shown as the version and sent in the User-Agent.
        versionName = info.versionName ?: ""
        // Shown as the app's name.
        appName = getString(R.string.app_name)
        // Links with this scheme are the app's own actions.
        urlScheme = getString(R.string.app_urlScheme)
        // The base of the app's API (CloudApi's baseUrl).
        apiBaseUrl = "https://api.app.example/api/v1/"
        density = ResortApp.resources.displayMetrics.density
        noTelephony = !packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
        connectivityManager = getSystemService(ConnectivityManager::class.java)
        localBroadcaster = LocalBroadcastManager.getInstance(this)
        analytics = FirebaseAnalytics.getInstance(this)
        authManager = FirebaseAppCheck.getInstance()
        firebaseAuth = FirebaseAuth.getInstance()
        // The OkHttp client is built before httpClient, so every request made through UrlCache
        // carries the UserAgentInterceptor.
        UrlCache.client = OkHttpClient.Builder().addInterceptor(UserAgentInterceptor()).build()
        httpClient = UrlCache()
        httpClient.entries = ArrayList()
        // The server's configuration from the last run stands until the new one arrives.
        val stored = AppPreferences.getString("configurationDictionary_1")
        // If no stored string exists, or parsing yields null, an empty ConfigDictionary is used.
        configuration = (if (stored != null) ConfigUtils.parseConfig(stored) as ConfigDictionary? else null) ?: ConfigDictionary()
        resortApi = ResortConfig()
        resortApi.loadResortConfig()
        registerActivityLifecycleCallbacks(this)
        // ProcessLifecycleOwner sends onCreate(owner) once, and onStart or onStop as the whole app
        // enters or leaves the foreground.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        // These calls read resortApi, httpClient and authManager, so they must stay after the
        // lines that set them.
        checkArAvailability()
        fetchResortConfig()
        refreshAuthToken(false, null)
    }

    override fun onCreate(owner: LifecycleOwner) {
        // initialized keeps this setup to a single run.
        if (!initialized) {
            if (!useCloud) {
                val push = PushManager.getInstance()
                // Push registration happens only outside cloud mode and never shows a permission
                // prompt.
                push.pushwoosh.registerForPushNotificationsWithoutPermission(PushwooshCallback(push, 1))
                if (arAvailability == 17) {
                    TicketManager.getInstance()
                }
            }
            // Geofences are added here and again on every onStart.
            GeofenceManager.getInstance().addGeofences()
            initialized = true
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        // ProcessLifecycleOwner sends this only after the last activity has stopped, and with a
        // short delay.
        inForeground = false
        LocationTracker.getInstance().enableFlags(2)
        broadcastAction(".appToBackground")
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        if (activity is BaseMainActivity) {
            // The most recently created BaseMainActivity wins, so a recreated activity replaces
            // the old reference.
            hostActivity = activity
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (currentActivity === activity) {
            currentActivity = null
        }
        if (activity is BaseMainActivity) {
            hostActivity = null
        }
    }

    override fun onActivityPaused(activity: Activity) {
        if (currentActivity === activity) {
            currentActivity = null
        }
    }

    override fun onActivityPostResumed(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}

    override fun onActivityStarted(activity: Activity) {
        // Only the host activity runs the version and email checks.
        if (activity === hostActivity) {

            // App version changed since the last start
            if (AppPreferences.getIntWithDefault("versionNumber") != versionCode) {
                if (!useCloud) {
                    // The argument says whether an earlier version number was stored, which
                    // separates an upgrade from a first install.
                    val dialog = OnboardingFragment.newUpdateInstance(AppPreferences.prefs.contains("versionNumber"))
                    if (dialog != null) {
                        hostActivity!!.showDialogWithBackStack(dialog, "obvc")
                        AppPreferences.putDate("pagesDate", dialog.pagesDate)
                    }
                }
                AppPreferences.putInt(versionCode, "versionNumber")
                // Removing the valid date makes the stored configuration count as expired.
                AppPreferences.remove("configurationValidDate_1")
                // Returning here puts off the email prompt until the next start.
                return
            }

            // The email dialog appears only when the resort settings have an address dictionary,
            // the stored emailCheckDate is not current, and no email has been provided.
            val dict: ConfigDictionary? = resortApi.settings.get("addressCollectionDictionary") as ConfigDictionary?
            if (dict != null) {
                if (!ConfigUtils.isDateCurrent(null, AppPreferences.getDate("emailCheckDate"))) {
                    if (!AppPreferences.getBooleanPref("providedEmail")) {
                        val dialog = EmailDialog()
                        val bundle = Bundle()
                        // setArguments keeps this Bundle, so the put on the next line still
                        // reaches the dialog.
                        dialog.setArguments(bundle)
                        bundle.putString("pageTitle", "")
                        hostActivity!!.showDialogWithBackStack(dialog, "dialog")
                    }
                }
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {}

    override fun onStart(owner: LifecycleOwner) {
        inForeground = true
        LocationTracker.getInstance().startNewTrack()
        // The storage mode is chosen only once cloudFirstRun is stored and no mode is active. For
        // example, a stored "1" calls switchStorage(1), which picks the Drive mirror outside cloud
        // mode.
        if (AppPreferences.prefs.contains("cloudFirstRun")) {
            if (storageMode == null) {
                switchStorage(AppPreferences.getNumericStringPrefIntValue("pref_useCloud"))
            }
        }
        GeofenceManager.getInstance().addGeofences()
        broadcastAction(".appToForeground")
    }

    override fun onDestroy(owner: LifecycleOwner) {
        started = false
    }
}
