/*
 * Keeps app settings in one shared SharedPreferences store, with typed reads that supply
 * key-specific defaults and writes that each open an editor and apply asynchronously. Dates are
 * written as epoch milliseconds by putDate and read back by getDate, which also accepts an int of
 * seconds. Structured values are written as XML text by putXml and parsed back by getStoredXml,
 * and initDefault seeds a missing key from the first entry of a bundled plist. getRefreshInterval
 * and putRefreshInterval share one table of per-key default intervals.
 */
package app.core;

import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import androidx.preference.PreferenceManager;
import model.JsonArray;
import model.JsonValue;
import model.XmlParser;

public abstract class AppPreferences {
    /**
     * Built once at class load from ResortApp.appContext, so that context has to be set before any
     * member of this class is first used.
     */
    public static final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ResortApp.appContext);

    // Drops every stored preference whose key is not in the keep list, then resets cached plists and defaults.
    public static void clearUnlisted() {
        // Only keys named here survive the sweep; everything else, view toggles such as showClosed
        // included, is removed.
        String[] strArr = {"appAuthToken", "appAuthTokenDate", "userToken", "userTokenDate", "profile_needs_verification", "versionNumber", "prefsPatchLevel", "pref_season", "pref_units", "pref_suspend", "pref_analytics", "pref_stoplogs", "cloudFirstRun", "pref_useCloud", "configurationDictionary_1", "configurationValidDate_1", "lastReviewedDate", "declinedToRate", "providedEmail", "popupDictionary", "tileDictionary", "notificationStatus", "notificationCheckDate", "backGroundLocCheckDate", "firebaseID", "currentUserInfo", "leaderConsentOK", "leaderChangeFlaggedDate", "leaderChangeFlaggedCount", "leaderboardHideName", "pagesDate", "stravaData", "stravaWinterType", "stravaSummerType", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION", "android.permission.READ_CONTACTS", "localPushEnabled", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.POST_NOTIFICATIONS", "showTrackingNotifications"};

        for (String s : prefs.getAll().keySet()) {
            if (!Arrays.asList(strArr).contains(s)) {
                prefs.edit().remove(s).apply();
            }
        }

        ConfigUtils.deleteFile("CamsList.plist");
        ConfigUtils.deleteFile("ContactsRoot.plist");
        ConfigUtils.deleteFile("Golf.plist");
        // These keys are not in the keep list, so they are written after the sweep: the custom
        // lead range starts and ends now, and the contacts filter goes back to All.
        putDate("leadCustomStartDate", new Date());
        putDate("leadCustomEndDate", new Date());
        putString("showContactsTag", "All");
    }

    public static boolean getBooleanPref(String s) {
        // Only these four keys default to true when unset; any other key, such as runLogEnabled,
        // reads false until it is written.
        boolean defaultValue = s.equals("showClosed") || s.equals("showGroomed") || s.equals("showClosedLifts") || s.equals("showContacts");
        return prefs.getBoolean(s, defaultValue);
    }

    public static JsonValue getStoredXml(String s) {
        try {
            // A missing key makes getString return null and getBytes throw; that and any parse
            // error are caught, so the caller gets null in both cases.
            ByteArrayInputStream in = new ByteArrayInputStream(getString(s).getBytes());
            DocumentBuilderFactory factory = XmlParser.factory;
            return XmlParser.parse(in);
        } catch (Exception ignored) {}
        return null;
    }

    public static void initDefault(String s, String plist) {
        if (!prefs.contains(s)) {
            // This runs only for an unset key, so a stored value is never overwritten; just
            // element 0 of the plist array is kept, as XML text.
            JsonArray defaults = (JsonArray) ConfigUtils.loadPlist(null, plist);
            JsonValue value = defaults.get(0);
            putXml(s, value);
        }
    }

    public static boolean getNumericStringPref(String s) {
        // The value is kept as a string: "0" or a missing key gives false, "5" gives true, and
        // text that is not an integer throws NumberFormatException.
        return Integer.parseInt(prefs.getString(s, "0")) != 0;
    }

    public static int getNumericStringPrefIntValue(String s) {
        return Integer.parseInt(prefs.getString(s, "0"));
    }

    public static Date getDate(String s) {
        if (!prefs.contains(s)) {
            return null;
        }
        try {
            // getLong throws ClassCastException when the key holds an int, which sends control to
            // the seconds fallback; the 1000L keeps that multiplication in long so large second
            // counts do not overflow int.
            return new Date(prefs.getLong(s, 0L));
        } catch (Exception e) {
            // Value stored as an int of seconds
            return new Date(prefs.getInt(s, 0) * 1000L);
        }
    }

    public static int getIntWithDefault(String key) {
        int defaultValue = 0;
        // Example: an unset seasonYear reads 1, an unset leadSpanMode reads 3, and any other unset
        // key reads 0.
        if (key.equals("seasonYear")) {
            defaultValue = 1;
        } else if (key.equals("leadSpanMode")) {
            defaultValue = 3;
        }
        return prefs.getInt(key, defaultValue);
    }

    public static long getRefreshInterval(String key) {
        // One hour in milliseconds; events, deals and any key not named below keep it, parking and
        // cams get ten minutes, photos twelve hours and pref_refershActivities 0.
        long def = 3600000;
        if (key.equals("pref_refreshConditions")) {
            def = ConditionsManager.refreshInterval;
        } else if (key.equals("pref_refreshLifts")) {
            def = LiftStatus.refreshInterval;
        } else if (!key.equals("pref_refreshEvents") && !key.equals("pref_refreshDeals")) {
            if (key.equals("pref_refreshParking")) {
                def = 600000;
            } else if (key.equals("pref_refreshPhotos")) {
                def = 43200000;
            } else if (key.equals("pref_refreshTrails")) {
                def = TrailStatus.refreshInterval;
            } else if (key.equals("pref_refreshCams")) {
                def = 600000;
            } else if (key.equals("pref_refershActivities")) {
                int setting = AccountConstants.refreshSetting;
                def = 0;
            }
        }
        return prefs.getLong(key, def);
    }

    public static void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    public static void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static void putDate(String key, Date date) {
        // A null date stores the current time instead of clearing the key.
        long timestamp = date != null ? date.getTime() : System.currentTimeMillis();
        prefs.edit().putLong(key, timestamp).apply();
    }

    public static void putInt(int value, String key) {
        prefs.edit().putInt(key, value).apply();
    }

    // A negative interval is replaced by the key's default; unknown keys keep the given value.
    public static void putRefreshInterval(long interval, String key) {
        SharedPreferences.Editor editor = prefs.edit();
        // Example: -1 for pref_refreshParking is stored as 600000 and -1 for pref_refreshEvents as
        // 3600000; non-negative values, zero included, are stored unchanged.
        if (interval < 0) {
            long def = 3600000;
            if (key.equals("pref_refreshConditions")) {
                interval = ConditionsManager.refreshInterval;
            } else if (key.equals("pref_refreshLifts")) {
                interval = LiftStatus.refreshInterval;
            } else if (!key.equals("pref_refreshEvents") && !key.equals("pref_refreshDeals")) {
                if (key.equals("pref_refreshParking")) {
                    interval = 600000;
                } else if (key.equals("pref_refreshPhotos")) {
                    interval = 43200000;
                } else if (key.equals("pref_refreshTrails")) {
                    interval = TrailStatus.refreshInterval;
                } else if (key.equals("pref_refreshCams")) {
                    interval = 600000;
                } else if (key.equals("pref_refershActivities")) {
                    int setting = AccountConstants.refreshSetting;
                    interval = 0;
                }
            } else {
                interval = def;
            }
        }
        editor.putLong(key, interval);
        editor.apply();
    }

    public static void putXml(String s, JsonValue value) {
        // Stored as plain text so that getStoredXml can parse it back into a JsonValue.
        putString(s, value.toXml());
    }

    public static void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public static String getString(String s) {
        return prefs.getString(s, null);
    }

    // Names the account and leaderboard code calls these by.

    public static void setFlag(String key) {
        // This stores true under the key; remove or putBoolean with false undoes it.
        putBoolean(key, true);
    }
}
