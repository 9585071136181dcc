/*
 * Hosts the app's main screen: it swaps in the post-splash theme, listens for state and tracking
 * broadcasts, and on each resume can show an update page, replays pending notifications and routes
 * the incoming intent's link to tickets, Strava, leaderboards, account actions or shortcuts.
 * Fragments and dialogs all go through one FragmentManager, and alerts are wrapped in
 * BackgroundDialogFragment by showAlertDialog, which drops them once state is saved. Permission
 * requests index the companion's parallel arrays by a permission's position in permissions, and
 * denials are recorded in AppPreferences so later calls send the user to system settings. Location
 * fixes feed either a tracking prompt or an emergency location message, chosen by emergencyMode.
 */
package app.dispatch

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PointF
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.text.Html
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import android.location.LocationListener
import app.core.MainHandlerTask

import dialog.AlertBuilder
import androidx.appcompat.app.AlertDialog
import androidx.core.view.WindowCompat
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.ViewCompat
import androidx.core.app.NotificationManagerCompat
import com.google.android.gms.auth.api.signin.GoogleSignIn
import androidx.browser.customtabs.CustomTabsClient
import androidx.appcompat.app.ActionBar
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import model.JsonArray
import model.ConfigDictionary
import model.JsonValue
import model.StringValue
import app.core.AccountManager
import core.ActionCodeFailureListener
import core.ActionCodeSuccessListener
import app.core.ResortApp
import app.core.AppPreferences
import app.core.ConfigUtils
import app.core.ContactHelper
import app.core.DriveCallback
import app.core.DriveMirrorManager
import app.core.GeofenceManager
import app.core.CloudApi
import app.core.LocationRunnable
import app.core.LocationTracker
import app.core.MatchingFieldsListener
import core.ResetPasswordListener
import app.core.StravaUploader
import app.core.TicketManager
import android.app.NotificationManager
import geo.LatLng
import listeners.CompositeListener
import app.notify.NotificationHelper
import androidx.core.app.ActivityCompat
import app.ui.BarsListener

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.welriria.SNOWKING.R
import com.welriria.apis.AcknowledgementsViewController
import com.welriria.apis.OnboardingFragment
import com.welriria.apis.SettingsFragment
import com.welriria.apis.WebViewController

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Arrays
import java.util.Date

/**
 * The bar and dialog helpers dereference fragmentManager, barController and handler with !!, so
 * these must hold values before those helpers run; fragmentManager is set in onCreate.
 */
abstract class BaseMainActivity : AppCompatActivity(), FragmentManager.OnBackStackChangedListener, LocationListener {
	/**
	 * Null is tolerated here: setBottomNavVisible does nothing until it is set.
	 */
	@JvmField
	var bottomNav: BottomNavigationView? = null
	@JvmField
	var primaryFragment: Fragment? = null

	@JvmField
	var secondaryFragment: Fragment? = null
	/**
	 * Same object as supportFragmentManager, cached in onCreate and used by every fragment and
	 * dialog helper below.
	 */
	@JvmField
	var fragmentManager: FragmentManager? = null
	@JvmField
	var barController: ActionBar? = null

	@JvmField
	var handler: Handler? = null
	lateinit var receiverFilter: IntentFilter
	lateinit var stateReceiver: ReceiverCallback
	/**
	 * Posted on handler by scheduleBarsHide and removed by both bar methods before they act, so
	 * those two methods leave at most one hide pending.
	 */
	lateinit var barsHideTask: MainHandlerTask
	/**
	 * Searched by findConfigByText, which requires it to be non-null and casts each item to
	 * ConfigDictionary.
	 */
	@JvmField
	var configStore: JsonArray? = null
	/**
	 * When true, scheduleBarsHide keeps the bottom navigation gone even while the top bar is
	 * shown.
	 */
	@JvmField
	var barsHidden: Boolean = false
	/**
	 * Hash of the last intent onResume acted on; a resume that sees the same intent object skips
	 * link handling, so a link is processed once per delivered intent.
	 */
	var lastIntentHash = 0
	/**
	 * Chooses what onLocationChanged does with a fix: 5 checks whether to suggest tracking, 2 and
	 * 3 send the location by SMS or email, and 1 or 4 show the coordinate popup.
	 */
	@JvmField
	var emergencyMode = 0
	/**
	 * The coordinate popup built in onLocationChanged; onResume shows it again when it exists but
	 * is not showing, for example after it was built while the app was in the background.
	 */
	@JvmField
	var emergencyPopup: PopupWindow? = null
	/**
	 * Set once an update page has been shown for this activity.
	 */
	@JvmField
	var updateShown = false
	@JvmField
	var resumeState = 0
	/**
	 * Last prompt built by showTrackingPrompt, shown under TRACKING_DIALOG_TAG.
	 */
	var trackingAlert: AlertDialog? = null

	@JvmField
	var toolbarBase: Toolbar? = null
	/**
	 * Colour that tintMenuIcons blends over each icon with SRC_ATOP.
	 */
	@JvmField
	var tintColor = 0

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(null)

		// Splash screen support

		val typedValue = TypedValue()
		// If the current theme names a postSplashScreenTheme attribute that resolves to a
		// resource, that theme replaces the splash theme; a resource id of 0 is skipped.
		val found = theme.resolveAttribute(R.attr.postSplashScreenTheme, typedValue, true)

		if (found) {
			val newThemeResId = typedValue.resourceId
			if (newThemeResId != 0) {
				setTheme(newThemeResId)
			}
		}

		val supportFragmentManager = supportFragmentManager
		fragmentManager = supportFragmentManager
		// Register this activity as a back stack listener
		supportFragmentManager.addOnBackStackChangedListener(this)

		// One receiver serves both the system broadcasts and the in-process ones from
		// ResortApp.localBroadcaster, with the same filter; onDestroy unregisters it from both.
		stateReceiver = ReceiverCallback(this, 0)
		receiverFilter = IntentFilter("android.app.action.APP_BLOCK_STATE_CHANGED")
		receiverFilter.addAction(SettingsFragment.settingsChangedAction)
		receiverFilter.addAction(LocationTracker.RESTORE_GPS_ACTION)
		receiverFilter.addAction(LocationTracker.STOP_LOGGING_ACTION)
		receiverFilter.addAction(LocationTracker.START_LOGGING_ACTION)

		// From API 33 the not-exported flag is passed, so other apps cannot deliver broadcasts to
		// this receiver; older versions use the plain call.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(stateReceiver, receiverFilter, RECEIVER_NOT_EXPORTED)
		} else {
			registerReceiver(stateReceiver, receiverFilter)
		}
		ResortApp.localBroadcaster.registerReceiver(stateReceiver, receiverFilter)

		if (Build.VERSION.SDK_INT >= 35) {
			val decorView = window.decorView
			ViewCompat.setOnApplyWindowInsetsListener(decorView, CompositeListener(10))
		}

		// Without cloud mode, a DispatchRunnable holding the account and cloud singletons runs on
		// the main handler two seconds after creation.
		if (!ResortApp.useCloud) {
			val leaderManager = CloudApi.getInstance()
			val accountManager = AccountManager.getInstance()
			ResortApp.mainHandler.postDelayed(DispatchRunnable(accountManager, leaderManager, 0), 2000)
		}
	}

	final override fun onDestroy() {
		// Both registrations made in onCreate are undone before super, so the receiver does not
		// outlive this activity and the system reports no leaked receiver.
		unregisterReceiver(stateReceiver)
		ResortApp.localBroadcaster.unregisterReceiver(stateReceiver)

		super.onDestroy()
	}

	final override fun onPostResume() {
		super.onPostResume()
		// Until ResortApp.started is set, each post-resume schedules a MainHandlerTask for this
		// activity half a second later.
		if (!ResortApp.started) ResortApp.mainHandler.postDelayed(MainHandlerTask(this, 2), 500)
	}

	/**
	 * Runs in three stages: the update check, which can end the method early, then replay of
	 * active notifications, then handling of the current intent if it has not been handled
	 * already.
	 */
	final override fun onResume() {
		super.onResume()

		if (!ResortApp.useCloud) {
			// Show update dialog (if necessary)
			var showPrompt = false
			// If the stored configurationValidDate_1 no longer passes ConfigUtils.isDateValid, a
			// fresh configuration is fetched and no page is considered on this resume; otherwise a
			// page is considered only when the loaded configuration has entries.
			if (!ConfigUtils.isDateValid(null, AppPreferences.getDate("configurationValidDate_1"))) {
				ResortApp.fetchResortConfig()
			} else if (!ResortApp.configuration.map.isEmpty()) {
				showPrompt = true
			}

			if (showPrompt && !updateShown) {
				val config = ResortApp.configuration
				val updateData = config.get("updateConfig") as ConfigDictionary
				// Example: appVersionAndroid 120 against versionCode 118 gives true, so a newer
				// build is listed; equal codes give false.
				val showUpdate = updateData.getInt("appVersionAndroid") > ResortApp.versionCode
				// Chooses the page: an OS-update notice when the device is below
				// minOSVersionAndroid and that update is required, a normal update page when the
				// OS is new enough, an unavailable page when the API requires an update but no
				// newer build is listed, or null for no page.
				val fragment: OnboardingFragment? = {
					val values = ConfigDictionary()
					values.put("icon512", "image")

					val fragment: OnboardingFragment? = if (showUpdate && (config.getBoolean("enableUpdate") || ResortApp.resortApi.requiresUpdate())) {
						// Example: minOSVersionAndroid 33 on a device at API 31 takes this branch,
						// and the page is built only if requireOSUpdateIfNeeded or requiresUpdate
						// holds; otherwise no page is shown.
						if (updateData.getInt("minOSVersionAndroid") > Build.VERSION.SDK_INT) {
							if (config.getBoolean("requireOSUpdateIfNeeded") || ResortApp.resortApi.requiresUpdate()) {
								// Maps the API level to the Android release number shown to the
								// user: 31 and 32 both read "12", and a level outside 30 to 36,
								// such as 29, reads "API 29".
								val osVersion: String = {
									val minApi = updateData.getInt("minOSVersionAndroid")
									when (minApi) {
										30 -> "11"
										31, 32 -> "12"
										33 -> "13"
										34 -> "14"
										35 -> "15"
										36 -> "16"
										else -> String.format("API %d", minApi)
									}
								}()

								values.put("${ResortApp.resortApi.getDisplayName()} Needs To Be Updated", "headline")
								values.put("This version of ${ResortApp.resortApi.getDisplayName()} is out of date. Before you can install the new version your device must be running Android version $osVersion or higher.\n\nPlease update your version of Android then update the app.", "body")
								OnboardingFragment.newInstance(values, null)
							} else {
								null
							}
						} else {
							// Each text falls back to built-in wording when the configured value
							// is null or empty, so a blank headline in updateConfig still yields a
							// complete page.
							var title = updateData.getString("headline")
							if (title == null || title.isEmpty()) title = "Update ${ResortApp.resortApi.getDisplayName()} to the Latest Version"
							values.put(title, "headline")

							var subTitle = updateData.getString("message")
							if (subTitle == null || subTitle.isEmpty()) subTitle = "This version of ${ResortApp.resortApi.getDisplayName()} is out of date. The app must be updated before you can continue.\n\nTap ‘Update…’ to install the latest version."
							values.put(subTitle, "body")

							var buttonTitle = updateData.getString("buttonTitle")
							if (buttonTitle == null || buttonTitle.isEmpty()) buttonTitle = "Update…"

							// This is the only variant given a button title, which defaults to
							// "Update…".
							OnboardingFragment.newInstance(values, buttonTitle)
						}
					} else if (ResortApp.resortApi.requiresUpdate()) {
						// Reached only when no newer build is listed but the API still requires an
						// update.
						var title = updateData.getString("headline")
						if (title == null || title.isEmpty()) title = "${ResortApp.resortApi.getDisplayName()} Is Temporarily Unavailable"
						values.put(title, "headline")

						var subTitle = updateData.getString("message")
						if (subTitle == null || subTitle.isEmpty()) subTitle = "An update for the new season will soon be available.\n\nDo not delete the app.\n\nPlease accept our apologies for the inconvenience."
						values.put(subTitle, "body")

						OnboardingFragment.newInstance(values, null)
					} else {
						null
					}

					fragment
				}()

				// The page is committed at once under DIALOG_TAG and recorded, so later resumes of
				// this activity do not add a second page.
				if (fragment != null) {
					showDialogWithBackStack(fragment, DIALOG_TAG)
					updateShown = true
				}
			}

			// Returning here skips notification replay and link handling on this and every later
			// resume of this activity once a page has been shown.
			if (updateShown) return
		}

		// Handle any constructed notifications
		NotificationHelper.getInstance()
		// activeNotifications lists only this app's posted notifications; a null array is treated
		// as empty.
		val allNotifications = (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).activeNotifications
		val notes: List<StatusBarNotification> = if (allNotifications == null) ArrayList() else Arrays.asList(*allNotifications)

		for (barNote in notes) {
			val notification = barNote.notification
			val id = barNote.id
			// Tracking-channel notifications are turned into in-app UI: ids 2 and 3 become a
			// tracking alert with the notification's title and text, and id 4 becomes the tracking
			// prompt on ResortApp.hostActivity, which must be non-null.
			if (notification.channelId == ".tracking") {
				when (id) {
					3, 2 -> {
						LocationTracker.getInstance()
						LocationTracker.showTrackingAlert(id, notification.extras.getString("android.title"), notification.extras.getString("android.text"))
					}

					4 -> ResortApp.hostActivity!!.showTrackingPrompt()
				}
			} else {
				try {
					// Other notifications have their tap intent fired when posted less than four
					// hours ago; a cancelled PendingIntent or a missing contentIntent throws and
					// is ignored.
					val age = System.currentTimeMillis() - notification.`when`
					if (age < 240 * 60 * 1000) notification.contentIntent.send() // Filter messages older than 4 hours
				} catch (e: Exception) {
				}
			}

			// Every notification looked at is cancelled, whether or not it was replayed, so none
			// is handled on a second resume.
			NotificationManagerCompat.from(this).cancel(id)
		}
		NotificationHelper.getInstance()
		NotificationHelper.checkNotificationStatus()

		// isShowing == false holds only for an existing popup that is hidden; a null popup yields
		// null and is skipped.
		if (emergencyPopup?.isShowing == false) {
			emergencyPopup!!.showAtLocation(findViewById<View>(R.id.fragmentContainer), Gravity.CENTER, 0, -200)
		}

		// Handle any incoming intent
		val intent = getIntent()
		// Example: onNewIntent stores an intent with a different hash, so the next resume
		// processes it; returning from another screen leaves the same intent and hash, and nothing
		// is redone.
		val hashCode: Int = intent.hashCode()
		if (hashCode != lastIntentHash) {
			lastIntentHash = hashCode
			// Tracking-management intents carry noteType: 2 and 3 show the tracking alert with the
			// intent's title and message, 4 shows the tracking prompt, and any other value does
			// nothing.
			if (LocationTracker.MANAGE_LOGGING_ACTION == intent.action) {
				val type = intent.getIntExtra("noteType", 0)
				val title = intent.getStringExtra("title")
				val subTitle = intent.getStringExtra("message")
				if (type != 3 && type != 2) {
					if (type == 4) showTrackingPrompt()
				} else {
					LocationTracker.getInstance()
					LocationTracker.showTrackingAlert(type, title, subTitle)
				}
			} else {
				val data = intent.data
				if (data != null) {
					val host = data.host
					// Links whose scheme equals ResortApp.urlScheme are in-app actions. Clearing the
					// data means the link is never acted on twice, even if the intent is seen
					// again.
					if (ResortApp.urlScheme == data.scheme) {
						getIntent().setData(null)

						// The host names the action and query parameters carry its input, such as
						// ticketcode for a ticket redemption.
						if ("mobileticket" == host) {
							TicketManager.getInstance().redeemTicket(data.getQueryParameter("ticketcode"))
						} else if ("summitapps.example" == host) {
							// The Strava redirect's code is passed to StravaUploader.sendRequest
							// with the token endpoint URL, client id and secret; a redirect
							// without a code broadcasts a connection error instead.
							val strava = StravaUploader.getInstance()
							val authCode = data.getQueryParameter("code")

							if (authCode != null) {
								val clientIdParam = "?client_id=" + strava.clientId
								val clientSecretParam = "&client_secret=" + strava.clientSecret
								strava.sendRequest("", "https://www.strava.com/oauth/token" + clientIdParam + clientSecretParam + "&code=" + authCode + "&grant_type=authorization_code")
							} else {
								val error = ConfigUtils.makeError("Strava Connection Error", "Cannot authorize with Strava")
								ResortApp.broadcastWithExtras(StravaUploader.stravaErrorAction, -1, error)
							}
						} else if ("leaderboard" == host) {
							// Leaderboard join links go to CloudApi with a LeaderboardCallback;
							// its second argument is 0 on this app-scheme route and 1 on the
							// web-link route below.
							CloudApi.getInstance().handleJoinLink(data, LeaderboardCallback(this, 0))
						} else if ("shortcut" == host) {
							// The tracking alert is dismissed before any shortcut path runs, so a
							// start or stop shortcut leaves no stale prompt; a path not listed
							// does nothing.
							val encodedPath = data.encodedPath
							dismissDialog(TRACKING_DIALOG_TAG)

							when (encodedPath) {
								"/update" -> checkForAppUpdate(true)
								"/start_tracking" -> LocationTracker.getInstance().updateTracking(4)
								"/stop_tracking" -> LocationTracker.getInstance().updateTracking(20)
							}
						}
					} else if ("summitapps.example" == host) {
						// Web-host links are routed by path substrings checked in order, so a path
						// containing both /mobileticket and /auth is handled as a ticket; the path
						// must be non-null.
						if (data.path!!.contains("/mobileticket")) {
							TicketManager.getInstance().redeemTicket(data.getQueryParameter("ticketcode"))
						} else if (data.path!!.contains("/leaderboard")) {
							CloudApi.getInstance().handleJoinLink(data, LeaderboardCallback(this, 1))
						} else if (data.path!!.contains("/auth")) {
							// Account action links need oobCode, and without it nothing happens;
							// any dialog AccountManager is showing is closed first so the new one
							// replaces it.
							val accountManager = AccountManager.getInstance()
							val callback = CompositeListener(11)
							val mode = data.getQueryParameter("mode")
							val oobCode = data.getQueryParameter("oobCode")
							if (oobCode != null) {
								val activeDialog = accountManager.activeDialog
								if (activeDialog != null) {
									activeDialog.dismiss()
									accountManager.activeDialog = null
								}

								// A password reset asks for the new password twice:
								// MatchingFieldsListener is attached when the dialog shows, and
								// Reset hands the first field and the code to
								// ResetPasswordListener.
								if ("resetPassword" == mode) {
									val view = ResortApp.hostActivity!!.layoutInflater.inflate(R.layout.dialog_reset_password, null)
									val password = view.findViewById<EditText>(R.id.password)
									val passwordRepeat = view.findViewById<EditText>(R.id.passwordrpt)
									val builder = AlertBuilder(ResortApp.hostActivity!!, R.style.DialogTheme)
									builder.setTitle("Reset Your Password").setView(view)
									builder.params.message = "Provide a new password for " + accountManager.profile.getString("email_address") + "."
									builder.setNegativeButton("Cancel", PromptDialogListener(14))
									builder.setPositiveButton("Reset", ResetPasswordListener(accountManager, password, oobCode, callback))
									builder.params.cancelable = false

									val dialog = builder.create()
									dialog.setOnShowListener(MatchingFieldsListener(password, passwordRepeat))
									ResortApp.hostActivity!!.showAlertDialog(dialog, "Reset Password", false, true)
								} else {
									// Any other mode applies the code through
									// auth.applyActionCode, and the mode is passed along to the
									// success listener.
									accountManager.auth.applyActionCode(oobCode)
										.addOnSuccessListener(ActionCodeSuccessListener(accountManager, mode, callback, 2))
										.addOnFailureListener(ActionCodeFailureListener(callback, 2))
								}
							}
						} else if (data.path!!.contains("/open")) {
							// do nothing
						} else {
							// A path that none of the branches above handles gets a dialog whose
							// Update button is wired to ReviewDialogListener.
							val alertBuilder = AlertBuilder(this, R.style.DialogTheme)
							alertBuilder.params.iconId = R.mipmap.ic_launcher
							alertBuilder.setTitle("Cannot Complete Requested Action")
							alertBuilder.params.message = "This version of ${ResortApp.resortApi.getDisplayName()} cannot handle the requested action.\nPlease update to the most recent version then try again"

							alertBuilder.setPositiveButton("Update", ReviewDialogListener(this, 2))
							alertBuilder.setNegativeButton("Later", CancelListener(0))

							showAlertDialog(alertBuilder.create(), "Update Alert", false, true)
						}
					} else if (app.core.PushManager.openAction == intent.action) {
						// a tapped push whose link is none of the app's own: its page opens
						ResortApp.dispatch(data.toString(), 1, null)
					}
				}
			}
		}
	}

	final override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		// Replacing the stored intent is what lets onResume see the new link, since its different
		// hash triggers handling.
		setIntent(intent)
	}

	final override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)

		// Results are handled per permission and the request code is not consulted, so a batch
		// such as fine plus coarse location is walked entry by entry.
		for (i in permissions.indices) {
			val result = grantResults[i]
			when (result) {
				PackageManager.PERMISSION_GRANTED -> if (permissions[i] == Manifest.permission.ACCESS_BACKGROUND_LOCATION) {
					val geofenceManager = GeofenceManager.getInstance()

					geofenceManager.addGeofences() // after user has explicitly allowed background location access
				} else if (permissions[i] == Manifest.permission.ACCESS_FINE_LOCATION) {
					val tracker = LocationTracker.getInstance()

					// A tracking request left pending while waiting for the grant is resumed one
					// second later through LocationRunnable, after re-checking that fine location
					// is granted; geofences are then registered as well.
					if (tracker.pendingRequest != 0 && ContextCompat.checkSelfPermission(ResortApp.appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						tracker.handler.postDelayed(LocationRunnable(tracker, 3), 1000)
					}

					val geofenceManager = GeofenceManager.getInstance()
					geofenceManager.addGeofences()
				} else if (permissions[i] == Manifest.permission.POST_NOTIFICATIONS) {
				}

				// A denial stores false under the permission's name; requestPermission and
				// ensurePermission test only that the key exists, to know the permission was asked
				// before.
				PackageManager.PERMISSION_DENIED -> AppPreferences.putBoolean(permissions[i], false)
			}
		}
	}

	final override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if (requestCode == 103) {
			// Google sign-in result
			val driveManager = DriveMirrorManager.getInstance()
			// The sign-in task resolves later; both its success and failure report back to
			// DriveMirrorManager.
			val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
			task.addOnSuccessListener(DriveCallback(driveManager, 4)).addOnFailureListener(CompositeListener(driveManager, 14))
		} else if (requestCode == 104) {
			// For request 104, success starts a log sync; any other result warns and switches
			// storage with ResortApp.switchStorage(0), as the warning text describes.
			if (resultCode == RESULT_OK) {
				DriveMirrorManager.getInstance().syncLogs()
			} else {
				DriveMirrorManager.getInstance()
				ResortApp.showWarning("Unable to Connect with Google Drive", "Logs will be stored locally.")
				ResortApp.switchStorage(0)
			}
		} else if (requestCode == 151) {
			// For request 151 only a resultCode of 1 is reported as a failed update; other codes
			// are silent.
			if (resultCode == 1) {
				ResortApp.showWarning("Update Failed", "Unable to install update.")
			}
		} else {
			// Codes not handled here go to the superclass.
			super.onActivityResult(requestCode, resultCode, data)
		}
	}

	fun requestPermission(permission: String) {
		// The request code is the permission's index in permissions: ACCESS_BACKGROUND_LOCATION
		// gives 1 and POST_NOTIFICATIONS gives 4. CAMERA and permissions outside the array match
		// no branch and request nothing.
		val permIndex = permissions.indexOf(permission)
		// A permission already recorded in AppPreferences, for which the system no longer wants a
		// rationale shown, cannot be asked again by dialog, so the app details settings page opens
		// instead.
		if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission) && AppPreferences.prefs.contains(permission)) {
			// Permission denied - prompt user to enable permission using system settings
			val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
			val uri = Uri.fromParts("package", packageName, null)
			intent.setData(uri)
			startActivity(intent)

			return
		}

		if (permission == Manifest.permission.ACCESS_FINE_LOCATION) {
			// Request precise location permission
			val pList = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
			ActivityCompat.requestPermissions(this, pList, permIndex)
		} else if (permission == Manifest.permission.ACCESS_BACKGROUND_LOCATION) {
			val pList = arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
			ActivityCompat.requestPermissions(this, pList, permIndex)
		} else if (permission == Manifest.permission.READ_CONTACTS) {
			val pList = arrayOf(Manifest.permission.READ_CONTACTS)
			ActivityCompat.requestPermissions(this, pList, permIndex)
		} else if (permission == Manifest.permission.POST_NOTIFICATIONS) {
			val pList = arrayOf(Manifest.permission.POST_NOTIFICATIONS)
			ActivityCompat.requestPermissions(this, pList, permIndex)
		}
	}

	/**
	 * Returns true only when the permission is already granted; every other path shows an
	 * explanation or a settings prompt and returns false, so callers must try again after the user
	 * acts.
	 */
	fun ensurePermission(permission: String): Boolean {
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			val previouslyRequested = AppPreferences.prefs.contains(permission)

			// Asked before with no rationale wanted means the user must change the setting by
			// hand; background location is kept out of this path and always gets its onboarding
			// page below.
			if (previouslyRequested && !ActivityCompat.shouldShowRequestPermissionRationale(this, permission) && permission != Manifest.permission.ACCESS_BACKGROUND_LOCATION) {
				if (permission == Manifest.permission.POST_NOTIFICATIONS) {
					// Notifications use a configured onboarding page here instead of the generic
					// alert.
					val config: JsonValue = ConfigUtils.pageConfig(null, "Permission_NotificationsRepeatCall") as ConfigDictionary
					val dlg = OnboardingFragment()

					val args = Bundle()
					args.putBoolean("rotatable", false)
					args.putString("pageSet", config.toXml())
					dlg.arguments = args

					showDialogWithBackStack(dlg, DIALOG_TAG)

					return false
				}

				// The index selects the matching texts: READ_CONTACTS gives 2, so the title reads
				// "Contacts Unavailable" and the reason "see your contacts".
				val pIndex = Arrays.asList(*permissions).indexOf(permission)

				val alertBuilder = AlertBuilder(this, R.style.DialogTheme)
				alertBuilder.params.iconId = R.drawable.ic_dialog_alert
				alertBuilder.setTitle(permissionDeniedTitles[pIndex])
				alertBuilder.params.message = "${ResortApp.resortApi.getDisplayName()} is not authorized to ${permissionDeniedReasons[pIndex]}. Please go to your device settings to grant permission."
				alertBuilder.params.iconId = R.mipmap.ic_launcher
				alertBuilder.setPositiveButton("Settings…", MessageClickListener(this, permission, 1))
				alertBuilder.setNegativeButton("Cancel", PromptDialogListener(3))

				showAlertDialog(alertBuilder.create(), "PermissionAlert", false, false)

				return false
			}

			if (permission == Manifest.permission.ACCESS_BACKGROUND_LOCATION) {
				// The page set depends on whether fine location is already granted: with it the
				// user is asked for all-the-time access, without it for in-use access.
				val config: JsonValue = ConfigUtils.pageConfig(null, if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) "Permission_LocAlways" else "Permission_LocInUse") as ConfigDictionary
				val dlg = OnboardingFragment()

				val args = Bundle()
				args.putBoolean("rotatable", false)
				args.putString("pageSet", config.toXml())
				dlg.arguments = args

				showDialogWithBackStack(dlg, DIALOG_TAG)

				return false
			} else if (permission == Manifest.permission.POST_NOTIFICATIONS) {
				// On a first notification request an onboarding page explains before anything is
				// asked.
				val config: JsonValue = ConfigUtils.pageConfig(null, "Permission_NotificationsFirstCall") as ConfigDictionary
				val dlg = OnboardingFragment()

				val args = Bundle()
				args.putBoolean("rotatable", false)
				args.putString("pageSet", config.toXml())
				dlg.arguments = args

				showDialogWithBackStack(dlg, DIALOG_TAG)

				return false
			}

			// Any other first request shows the rationale from the parallel arrays, e.g.
			// ACCESS_FINE_LOCATION gives index 0 and the title "Location Access"; "Continue…" goes
			// to MessageClickListener with this permission.
			val permIndex = Arrays.asList(*permissions).indexOf(permission)

			val alertBuilder = AlertBuilder(this, R.style.DialogTheme)
			alertBuilder.params.iconId = R.drawable.ic_dialog_alert

			val title = permissionTitles[permIndex]
			alertBuilder.setTitle(title)

			val rationale = permissionRationales[permIndex]
			alertBuilder.params.message = rationale
			alertBuilder.params.iconId = R.mipmap.ic_launcher
			alertBuilder.setPositiveButton("Continue…", MessageClickListener(this, permission, 0))
			alertBuilder.setNegativeButton("Not Now", PromptDialogListener(2))

			showAlertDialog(alertBuilder.create(), "PermissionAlert", false, false)
			return false
		}

		return true
	}

	/**
	 * The fragment must carry arguments. Before the configuration loads, a page not marked
	 * rotatable is locked to NOSENSOR; otherwise its orientation argument applies, defaulting to
	 * SENSOR.
	 */
	fun applyOrientation(controller: Fragment) {
		if (!ResortApp.configLoaded && !controller.arguments!!.getBoolean("rotatable", false)) {
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
		} else {
			val orientation = controller.arguments!!.getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR)
			requestedOrientation = orientation
		}
	}

	fun setFullscreen(showBars: Boolean) {
		// The system bars and the action bar are shown or hidden together, so barController must
		// be set; without an insets controller nothing changes.
		val insetsController = WindowCompat.getInsetsController(window, window.decorView)
		if (insetsController != null) {
			if (showBars) {
				insetsController.show(WindowInsetsCompat.Type.systemBars())
				barController!!.show()
				return
			}
			insetsController.hide(WindowInsetsCompat.Type.systemBars())
			barController!!.hide()
		}
	}

	fun setBottomNavVisible(visible: Boolean) {
		if (bottomNav != null) {
			bottomNav!!.visibility = if (visible) View.VISIBLE else View.GONE
		}
	}

	fun syncSystemBars() {
		// Cancelling any pending auto-hide first keeps it from undoing this toggle.
		handler!!.removeCallbacks(barsHideTask)

		// Toggles the action bar: if it is showing it is hidden, otherwise shown, and a
		// BarsListener fragment in the container is told the new state.
		val hideBars = barController!!.isShowing()
		val fragment = fragmentManager!!.findFragmentById(R.id.fragmentContainer)
		if (hideBars) {
			barController!!.hide()
			if (fragment is BarsListener) fragment.showBars(false)
		} else {
			barController!!.show()
			if (fragment is BarsListener) fragment.showBars(true)
		}
	}

	/**
	 * The bars are shown now, and for a BarsListener they are hidden again after five seconds. The
	 * bottom bar follows barsHidden.
	 */
	fun scheduleBarsHide() {
		// Cancelling first restarts the five-second countdown on each call instead of queueing a
		// second hide.
		handler!!.removeCallbacks(barsHideTask)

		barController!!.show()
		setBottomNavVisible(!barsHidden)

		val fragment = fragmentManager!!.findFragmentById(R.id.fragmentContainer)
		if (fragment is BarsListener) {
			fragment.showBars(true)
			handler!!.postDelayed(barsHideTask, 5000)
		}
	}

	fun checkForAppUpdate(manualCheck: Boolean) {
		// The update info arrives later and UpdateInfoListener gets manualCheck along with it;
		// whatever the result, versionCheckDate is set to 14,400,000 ms, four hours, after the
		// moment of the check.
		val updateInfoTask = AppUpdateManagerFactory.create(this).appUpdateInfo

		updateInfoTask.addOnSuccessListener(UpdateInfoListener(0, this, manualCheck))
		updateInfoTask.addOnFailureListener(CompositeListener(8))

		// Record it for quick evaluation each time App is resumed
		AppPreferences.putDate("versionCheckDate", Date(System.currentTimeMillis() + 14400000L))
	}

	fun showAlertDialog(alert: AlertDialog?, tag: String?, cancelable: Boolean, removeExisting: Boolean) {
		// After state is saved the alert is dropped without a message, since showing it would
		// throw.
		if (fragmentManager!!.isStateSaved) return

		// Without removeExisting an alert stacks on any earlier one under the same tag, as the two
		// "PermissionAlert" calls do.
		if (removeExisting) {
			val oldFrag: DialogFragment? = fragmentManager!!.findFragmentByTag(tag) as BackgroundDialogFragment?
			oldFrag?.dismissAllowingStateLoss()
		}

		val dialogFragment = BackgroundDialogFragment(0)
		dialogFragment.alertDialog = alert
		dialogFragment.setCancelable(cancelable)

		// A failure to show is logged and swallowed.
		try {
			dialogFragment.show(fragmentManager!!, tag)
		} catch (exFrag: Exception) {
			Log.e("Alert Failure", "")
		}
	}

	fun handleSignInResult(result: Any?, e: Exception) {
		// A null result means a plain error display with no dialog of its own.
		if (result == null) {
			ResortApp.showError(e)
		} else {
			// When result is set, the exception must carry a cause, whose message becomes the
			// dialog body.
			val response = e.cause!!.message
			val alert = AlertBuilder(this, R.style.DialogTheme)
			alert.params.iconId = R.mipmap.ic_launcher
			alert.setTitle(e.message)
			alert.params.message = response
			// The positive label depends on whether AccountManager already has a current user.
			alert.setPositiveButton(if (AccountManager.getInstance().currentUser() != null) "Sign In" else "Sign Up", DialogActionListener(this, 0))
			alert.setNegativeButton("Later", CancelListener(0))

			this.showAlertDialog(alert.create(), "Signin Alert", false, true)
		}
	}

	fun dismissDialog(tag: String?) {
		// Dismisses the dialog under the tag even after state is saved; a tag with no fragment
		// does nothing.
		val oldFrag: DialogFragment? = fragmentManager!!.findFragmentByTag(tag) as BackgroundDialogFragment?
		oldFrag?.dismissAllowingStateLoss()
	}

	fun showEmergencyDialog() {
		// Without an emergency contact nothing is shown. Before the configuration loads, the
		// contact's own message is used and the negative button reads "Call"; after loading, the
		// message is a call prompt and the button reads "OK".
		val contact = ContactHelper.getInstance().getEmergencyContact()
		if (contact != null) {
			val message = if (ResortApp.configLoaded) String.format("Please call %s", contact.get("number")) else contact.getString("message")

			val alert = AlertBuilder(this, R.style.DialogTheme)
			alert.setTitle(contact.getString("name"))
			alert.params.iconId = R.mipmap.ic_launcher
			alert.params.message = message

			alert.setPositiveButton("Show Latitude, Longitude", ReviewDialogListener(this, 3))
			alert.setNegativeButton(if (ResortApp.configLoaded) "OK" else "Call", ActionClickListener(this, contact, 0))

			// Ignore sms and mailto options after configuration loads. Otherwise, allow SMS and email options
			if (contact.getString("sms") != null && !ResortApp.configLoaded) {
				alert.params.neutralButtonText = "Send Location by SMS"
				alert.params.neutralButtonListener = ReviewDialogListener(this, 4)
			} else if (contact.getString("mailto") != null && !ResortApp.configLoaded) {
				alert.params.neutralButtonText = "Send Location by Email"
				alert.params.neutralButtonListener = ReviewDialogListener(this, 5)
			}

			showAlertDialog(alert.create(), "EmergencyAlert", true, true)
		}
	}

	fun showEmergencyPopup(popupView: View, yOffset: Int) {
		// The popup is focusable and centred over the fragment container at yOffset; the root view
		// is dimmed with a foreground drawable, and DismissListener handles the close.
		val popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
		popupWindow.isFocusable = true
		popupWindow.elevation = 5f
		popupWindow.showAtLocation(findViewById<View>(R.id.fragmentContainer), Gravity.CENTER, 0, yOffset)

		val rootView = findViewById<View>(R.id.rootView)
		rootView.foreground = ResortApp.instance.getDrawable(R.drawable.foreground_dim)
		popupWindow.setOnDismissListener(DismissListener(this, 0))
	}

	fun showDialogFragment(fragment: DialogFragment, tag: String?) {
		// The dialog is added with a back-stack entry, so Back pops it; show commits the
		// transaction.
		val ft: FragmentTransaction = fragmentManager!!.beginTransaction()
		ft.addToBackStack(null)
		fragment.show(ft, tag)
	}

	fun showDialogWithBackStack(fragment: DialogFragment, tag: String?) {
		// The dialog is added without a back-stack entry and committed at once, allowing state
		// loss, so it works after onSaveInstanceState and is found by findFragmentByTag right
		// away.
		val ft = fragmentManager!!.beginTransaction()
		ft.add(fragment, tag)
		// Execute the transaction immediately, allowing state loss
		ft.commitNowAllowingStateLoss()
	}

	fun tintMenuIcons(menu: Menu, vararg rejectedIds: Int) {
		// Example: with menu_emergency in rejectedIds, every other item with an icon gets
		// tintColor and that item keeps its own colours; items without icons are skipped.
		for (i in 0..<menu.size()) {
			val item = menu.getItem(i)

			val icon = item.icon
			if (icon != null) {
				// Tint icons whose ids are not listed in rejectedIds
				val id = item.itemId

				var found = false
				for (rejectId: Int in rejectedIds) {
					if (rejectId == id) {
						found = true
						break
					}
				}

				if (!found) icon.colorFilter = BlendModeColorFilter(tintColor, BlendMode.SRC_ATOP)
			}
		}
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// Handled items return true so the framework stops searching; ids not listed return false.
		val itemId = item.itemId

		if (itemId == R.id.menu_emergency) {
			this.showEmergencyDialog()
			return true
		} else if (itemId == R.id.menu_preferences) {
			val controller = SettingsFragment.newInstance("preferences_main")
			this.showFragment(controller)

			return true
		} else if (itemId == R.id.help_code || itemId == R.id.help_gps || itemId == R.id.help_privacy) {
			var url: String
			if (itemId == R.id.help_privacy) {
				url = ResortApp.resortApi.getPrivacyPolicy()
				showFragment(WebViewController.newInstanceWithString(url, item.title.toString()))
			} else {
				// Help pages are bundled assets: help_gps loads help/GPS.html, and help_code loads
				// the page named by the resort's country code.
				val helpMenu = if (itemId == R.id.help_code) ResortApp.resortApi.getCountryCode() else "GPS"
				url = "file:///android_asset/help/$helpMenu.html"
				showFragment(WebViewController.newInstance(url, item.title.toString()))
			}

			return true
		} else if (itemId == R.id.help_guide) {
			val dlg = OnboardingFragment.newUpdateInstance(false)
			if (dlg != null) showDialogWithBackStack(dlg, DIALOG_TAG)
		} else if (itemId == R.id.about_contact) {
			val intent = Intent(Intent.ACTION_SENDTO)
			intent.setData(Uri.parse("mailto:"))
			// The mail is addressed to the resort's contactEmail, with the app name, version,
			// device model and Android release in the subject.
			intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(ResortApp.resortApi.resort.getString("contactEmail")))

			val version = "About " + ResortApp.appName + " V " + ResortApp.versionName + " [" + Build.MODEL + ", " + Build.VERSION.RELEASE + "]"
			intent.putExtra(Intent.EXTRA_SUBJECT, version)
			this.startActivity(Intent.createChooser(intent, "Message To Summit Apps"))

			return true
		} else if (itemId == R.id.about_copyright) {
			showFragment(WebViewController.newInstance("http://www.summitapps.example", "Summit Apps"))
			return true
		} else if (itemId == R.id.about_recommend) {
			val intent = Intent(Intent.ACTION_SEND, Uri.parse("mailto:"))
			val url = "https://play.google.com/store/apps/details?id=" + ResortApp.packageName
			// The store link is sent as HTML in EXTRA_TEXT, with text/html as the type.
			val html = "<p>Check out this Android app:</p><p><a href=\"$url\">$url</a></p>"
			val body = Html.fromHtml(html, 0)

			intent.putExtra(Intent.EXTRA_SUBJECT, "About " + ResortApp.appName)
			intent.putExtra(Intent.EXTRA_TEXT, body)
			intent.setType("text/html")
			this.startActivity(Intent.createChooser(intent, "About " + ResortApp.appName))

			return true
		} else if (itemId == R.id.about_review) {
			val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + ResortApp.packageName))
			// Restricting the intent to the Play Store package opens the listing in that app.
			intent.setPackage("com.android.vending")
			this.startActivity(intent)

			return true
		} else if (itemId == R.id.about_acknowledge) {
			val controller: Fragment = AcknowledgementsViewController()
			// AcknowledgementsViewController must have an arguments Bundle once constructed, or
			// the !! throws.
			controller.arguments!!.putString("pageTitle", "Acknowledgements")
			showFragment(controller)
			return true
		}

		return false
	}

	fun showTrackingPrompt() {
		val alert = AlertBuilder(this, R.style.DialogTheme)
		alert.params.iconId = R.drawable.ic_dialog_alert
		alert.setTitle("You seem to be at ${ResortApp.resortApi.getDisplayName()}")
		// The wording follows downhillLogging; both buttons go to DialogActionListener, variants 1
		// and 2, and removeExisting replaces an earlier prompt under the same tag.
		val message = if (ResortApp.resortApi.downhillLogging) "Would you like to track your activity?" else "Would you like to track your runs?"
		alert.params.message = message
		alert.params.iconId = R.mipmap.ic_launcher

		alert.setPositiveButton("Start Tracking", DialogActionListener(this, 1))
		alert.setNegativeButton("Not Now", DialogActionListener(this, 2))

		trackingAlert = alert.create()
		showAlertDialog(trackingAlert, TRACKING_DIALOG_TAG, false, true)
	}

	fun getVisibleFragment(): Fragment? {
		// Walks the fragments from the most recently added back and returns the first visible one;
		// null whenever the window lacks focus, as when a dialog holds it.
		if (hasWindowFocus()) {
			val fragments = fragmentManager!!.fragments
			for (i in fragments.indices.reversed()) {
				val fragment = fragments[i]
				if (fragment.isVisible) return fragment
			}
		}

		return null
	}

	fun createPageFragment(config: ConfigDictionary): Fragment? {
		// Builds a page by reflection: controllerName gets the app's controller package as prefix,
		// the class must extend Fragment, and its static newInstance(ConfigDictionary) is called.
		// A WebViewController config is first offered to handleSpecialUrl, and if that handles it,
		// null is returned and no page is built.
		var type = config.getString("controllerName")
		val isSpecialController = type == "WebViewController"
		var dlg: Fragment? = null

		if (!isSpecialController || !handleSpecialUrl(config)) {
			val packageName = "com.welriria.apis."
			type = packageName + type
			try {
				val targetBaseClass = Fragment::class.java
				val targetClass = Class.forName(type)

				// if controller class is valid and implements target base class, construct the fragment
				if (targetBaseClass.isAssignableFrom(targetClass)) {
					val method = targetClass.getMethod("newInstance", ConfigDictionary::class.java)
					dlg = method.invoke(null, config) as Fragment
					dlg.arguments!!.putString("pageTitle", config.getString("fragmentTitle"))
					return dlg
				}
			} catch (e: Exception) {
				e.printStackTrace()
				ResortApp.showToast(Toast.LENGTH_SHORT, "Class not Found: $type")
				return dlg
			}
		}

		// A class that is not a Fragment, or a handled special URL, ends here with null.
		return null
	}

	fun showFragment(fragment: Fragment) {
		// Pages are added over the current one rather than replacing it, with a back-stack entry
		// named after the fragment's class; popping uses the same slide animations.
		val ft = fragmentManager!!.beginTransaction()
		val enterAnim = android.R.anim.slide_in_left
		val exitAnim = android.R.anim.slide_out_right
		ft.setCustomAnimations(enterAnim, exitAnim, enterAnim, exitAnim)

		ft.addToBackStack(fragment.javaClass.getSimpleName())
		ft.add(R.id.fragmentContainer, fragment, null)
		// commit runs later on the main thread and throws if state was already saved.
		ft.commit()
	}

	fun showFragmentWithTitle(fragment: Fragment, pageTitle: String) {
		// The fragment must already have an arguments Bundle.
		fragment.arguments!!.putString("pageTitle", pageTitle)
		showFragment(fragment)
	}

	fun handleSpecialUrl(config: ConfigDictionary): Boolean {
		val urlString = config.getString("url")

		if (config.getString("handoff") != null || config.getString("openInApp") != null) {
			try {
				// With a Custom Tabs provider the page opens in a tab coloured with the bar theme;
				// otherwise a plain VIEW intent lets a browser handle it. Launch errors show a
				// toast but still count as handled.
				if (CustomTabsClient.getPackageName(this, null) != null) {
					val intentBuilder = CustomTabsIntent.Builder()
					// OR with -0x1000000 sets the alpha byte to FF, so 0x003366CC becomes
					// 0xFF3366CC and the toolbar is opaque.
					intentBuilder.setToolbarColor(ResortApp.instance.getColor(R.color.barThemeColor) or -0x1000000)
					intentBuilder.setSecondaryToolbarColor(ResortApp.instance.getColor(R.color.barThemeColorDark))
					intentBuilder.setShareState(CustomTabsIntent.SHARE_STATE_OFF)
					intentBuilder.setShowTitle(true)

					val customTabsIntent = intentBuilder.build()
					val customUri: Uri = Uri.parse(urlString)

					customTabsIntent.launchUrl(this, customUri)
				} else {
					// Launch an implicit intent - browser is used as fallback
					val intent = Intent(Intent.ACTION_VIEW)
					intent.setData(Uri.parse(urlString))
					this.startActivity(intent)
				}

				return true
			} catch (e: Exception) {
				Toast.makeText(this, "Unable to Open URL", Toast.LENGTH_SHORT).show()
				return true
			}
		} else if (urlString.startsWith("dynamic://")) {
			when (urlString.substring("dynamic://".length)) {
				"maps" -> try {
					val intent = Intent(Intent.ACTION_VIEW)
					val mapsUrl = "https://www.google.com/maps/dir/?api=1&destination=" + ResortApp.resortApi.resort.getString("directionsBase") + "&travelmode=driving"
					intent.setData(Uri.parse(mapsUrl))

					this.startActivity(intent)
					return true
				} catch (e: Exception) {
					ResortApp.showToast(Toast.LENGTH_SHORT, "Unable to Open URL")
					return true
				}
			}

			return true
		} else if (config.getBoolean("textMessage")) {
			// textMessage configs send their sms entry through ConfigUtils.smsIntent.
			val sms = config.get("sms")
			val intent = ConfigUtils.smsIntent(sms)
			this.startActivity(intent)

			return true
		} else if (config.getString("package") != null) {
			val packageManager = packageManager
			// getLaunchIntentForPackage returns null when the package is not installed or has no
			// launcher activity, which leads to the install dialog below.
			val intent = packageManager.getLaunchIntentForPackage(config.getString("package")!!)

			if (intent != null) {
				// A thirdPartyWarning entry means a confirmation comes first; Open passes the
				// launch intent to MultiActionClickListener.
				if (config.get("thirdPartyWarning") != null) {
					// Target app is owned by a different provider
					val builder = AlertBuilder(this, R.style.DialogTheme)
					builder.setTitle("Third Party App")
					builder.params.iconId = R.drawable.ic_dialog_alert
					builder.params.message = "You will be taken to “${config.getString("appName")},” a separate app from a different provider."

					builder.setPositiveButton("Open", MultiActionClickListener(this, intent, 0))
					builder.setNegativeButton("Cancel", PromptDialogListener(4))

					showAlertDialog(builder.create(), "ThirdPartyAlert", false, true)
				} else {
					// Launch the targeted app
					startActivity(intent)
				}
			} else {
				// Target app is not installed
				val builder = AlertBuilder(this, R.style.DialogTheme)
				builder.setTitle("Missing App")
				builder.params.iconId = R.drawable.ic_dialog_alert
				builder.params.message = "To use this feature you must install the “${config.getString("appName")}” app."

				builder.setPositiveButton("Install", ActionClickListener(this, config, 1))
				builder.setNegativeButton("Cancel", PromptDialogListener(5))

				showAlertDialog(builder.create(), "MissingAppAlert", false, true)
			}

			return true
		}

		return false
	}

	// Method used to match similar configuration
	fun findConfigByText(original: ConfigDictionary): ConfigDictionary? {
		// Returns the first configStore entry whose baseExplainText equals the original's, or null
		// when none does; each entry must be a ConfigDictionary.
		val baseTitle = original.get("baseExplainText") as StringValue?
		for (item in configStore!!.items) {
			val config = item as ConfigDictionary
			val title = config.get("baseExplainText")

			if (title.equals(baseTitle)) {
				return config
			}
		}

		return null
	}

	final override fun onLocationChanged(location: Location?) {
		// Each fix is consumed according to emergencyMode: mode 5 may prompt for tracking, and
		// other modes report the location.
		ResortApp.showSpinner(null)

		if (emergencyMode == 5) {
			// Suggest tracking when the device appears to be at the resort
			if (location != null) {
				// The fix becomes a point on the resort grid, and both coordinates above zero
				// count as being at the resort: (120, 80) qualifies, (0, 80) does not.
				val keypos = ResortApp.resortApi.locateGrid(LatLng(location))
				val resortPoint: PointF = keypos.mapPoint

				// The prompt is shown only while runTrackCheck fails ConfigUtils.isDateValid;
				// saving the current date after prompting puts the next prompt behind that same
				// check.
				if (resortPoint.x > 0 && resortPoint.y > 0 && !ConfigUtils.isDateValid(null, AppPreferences.getDate("runTrackCheck"))) {
					showTrackingPrompt()
					AppPreferences.putDate("runTrackCheck", Date())
					return
				}
			}
		} else {
			if (location == null) {
				ResortApp.showWarning("Location Unavailable", "Unable to find your location.")
				return
			}

			val contact = ContactHelper.getInstance().getEmergencyContact()

			// display warning and return if primary emergency contact could not be retrieved
			if (contact == null) {
				ResortApp.showWarning("Location not Available", "There was an error retrieving your location.")
				return
			}

			// Parse the timestamp into human-readable format
			val timeString = SimpleDateFormat("MMM d, h:mm a z").format(location.time)

			// Modes 1 and 4 skip to the coordinate popup; the other modes build a message to send.
			if (emergencyMode != 1 && emergencyMode != 4) {
				// Include a map link directed to the user's last known location into the message
				val geoUrl = String.format("https://www.google.com/maps/search/?api=1&query=%6f,%6f", location.latitude, location.longitude)
				// The message holds the coordinates to six decimals, the fix time and a map search
				// link.
				val fullMessage = String.format("Last known location:\nLatitude: %.6f Longitude %.6f\nRecorded: %s\n\n%s\n",
						location.latitude, location.longitude, timeString, geoUrl)

				// Allow user to select send method
				var intent: Intent? = null
				if (emergencyMode == 2) {
					// SMS
					val sms = contact.get("sms")
					intent = ConfigUtils.smsIntent(sms)
					intent.putExtra("sms_body", fullMessage)
				} else if (emergencyMode == 3) {
					// Email
					intent = Intent(Intent.ACTION_SEND)
					intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(contact.getString("mailto")))
					intent.putExtra(Intent.EXTRA_SUBJECT, "Emergency Message")
					intent.putExtra(Intent.EXTRA_TEXT, fullMessage)
					intent.setType("text/plain")
				}

				// A chooser lets the user pick the app that sends the message.
				startActivity(Intent.createChooser(intent, "Emergency Message"))
				return
			}

			// Display a popup with latitude, longitude, time to ease entry into another communication app
			val inflater = layoutInflater
			// The popup shows the same coordinates and time for copying into another app; any
			// earlier popup is dismissed and replaced.
			val popupView = inflater.inflate(R.layout.popup_emergency, null)
			val latitude = popupView.findViewById<TextView>(R.id.latitude)
			val longitude = popupView.findViewById<TextView>(R.id.longitude)
			val recorded = popupView.findViewById<TextView>(R.id.recorded)

			latitude.text = String.format("%.6f", location.latitude)
			longitude.text = String.format("%.6f", location.longitude)
			recorded.text = timeString

			emergencyPopup?.dismiss()
			emergencyPopup = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
			emergencyPopup!!.isOutsideTouchable = false
			emergencyPopup!!.elevation = 30f

			// Outside touches do not dismiss it, and touches inside go through PopupTouchListener.
			emergencyPopup!!.setTouchInterceptor(PopupTouchListener(this, 0))
			// In the background the popup is built but not shown, and onResume shows it later.
			if (ResortApp.inForeground) emergencyPopup!!.showAtLocation(findViewById<View>(R.id.fragmentContainer), Gravity.CENTER, 0, -200) // show pop-up if app is in the foreground
		}
	}

	/**
	 * The aliases below forward to the methods above; extra arguments such as backName or tag are
	 * dropped where the target takes none.
	 */
	fun updateMenuItem(menu: Menu, vararg ids: Int) = tintMenuIcons(menu, *ids)
	fun pushController(fragment: Fragment, backName: String?) = showFragment(fragment)
	fun showFragment(fragment: Fragment, tag: String?) = showFragment(fragment)
	fun showPanel(view: View, yOffset: Int) = showEmergencyPopup(view, yOffset)
	fun getCurrentController(): Fragment? = getVisibleFragment()
	fun getBarController(): ActionBar? = barController
	fun pushFragment(fragment: Fragment) = showFragment(fragment)
	fun handleLink(config: ConfigDictionary): Boolean = handleSpecialUrl(config)
	fun showDialog(alert: AlertDialog?, tag: String?, cancelable: Boolean, removeExisting: Boolean) = showAlertDialog(alert, tag, cancelable, removeExisting)
	fun applyOptionsMenu(menu: Menu) = tintMenuIcons(menu)
	fun styleOptionsMenu(menu: Menu) = tintMenuIcons(menu)
	fun tintMenu(menu: Menu) = tintMenuIcons(menu)
	fun presentController(fragment: DialogFragment, tag: String?) = showDialogWithBackStack(fragment, tag)
	fun presentDialog(fragment: DialogFragment, tag: String?) = showDialogFragment(fragment, tag)
	fun presentAlert(alert: AlertDialog?, tag: String?, cancelable: Boolean, removeExisting: Boolean) = showAlertDialog(alert, tag, cancelable, removeExisting)

	companion object {
		// The order here fixes the index used everywhere: request codes in requestPermission and
		// the row read from each text array below, so all five arrays must keep the same length
		// and order.
		val permissions = arrayOf<String>(
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
			Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS
			)

		/**
		 * These texts are built when the companion object is first touched, and that reads
		 * ResortApp.resortApi.getResortName(), so ResortApp.resortApi must be set before any code uses
		 * BaseMainActivity.permissions or its sibling arrays.
		 */
		val permissionRationales = arrayOf<String>(
			"To show your location on the trail map, track your location during runs, share your location at the resort with friends, or receive location-specific alerts, the app needs access to your precise location.",
			"Would you like to receive special messages while you are at " + ResortApp.resortApi.getResortName() + "? To receive these messages you must allow access to your location all the time so that the app knows when you are at the resort.\n\nWhen you allow access all the time, the app ignores your location outside the resort.",
			"The app needs your permission to access Contacts for phone numbers and email addresses of friends. The app uses contact information only when you invite friends to share locations or to join leaderboard groups.",
			"To access the camera.", "To alert you when GPS tracking starts and stops, and when the resort has sent you a message, the app needs your permission to display notifications."
		)

		val permissionTitles = arrayOf<String>(
			"Location Access", "Resort Notifications", "Contacts Access", "Camera Access", "Receive Notifications"
		)

		// Row 0 and row 1 share the title "Location Unavailable"; the reasons below tell them
		// apart.
		val permissionDeniedTitles: Array<String?> = arrayOf<String?>(
			"Location Unavailable", "Location Unavailable", "Contacts Unavailable", "Camera access is disallowed", "Notifications are disabled"
		)

		val permissionDeniedReasons: Array<String?> = arrayOf<String?>(
			"see your precise location", "see your location", "see your contacts", "use the camera", "show notifications"
		)

		// Tag of the tracking prompt; shortcut links dismiss it before acting.
		private const val TRACKING_DIALOG_TAG: String = "TrackingAlert"
		// Shared tag for the onboarding and update pages added through showDialogWithBackStack.
		private const val DIALOG_TAG: String = "obvc"
	}
}
