/*
 * Shows either recent push messages grouped by day or the list of push topics, chosen through a
 * two-tab header whose state is kept in activeTabIndex. On resume it requests the message history
 * from the push service when the last fetch is more than a minute old. It then marks each topic
 * enabled or disabled from the notification setting, the stored tag preferences and the geofence
 * state. All list data comes from the PushManager singleton, and the push update filter and
 * receiver are handed to the base list fragment. Headers label days as Today, Yesterday or a
 * formatted day, and footers explain the topics list or an empty message list.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.core.AppPreferences;
import app.core.BackgroundTask;
import app.core.ConfigUtils;
import app.core.GeofenceManager;
import app.core.PushManager;
import app.core.ResortApp;
import model.ConfigDictionary;
import model.JsonArray;
import com.google.android.material.tabs.TabLayout;
import com.welriria.SNOWKING.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Displays received push messages and the subscribed topics.
 */
public class PushViewController extends BaseListFragment {

    /**
     * Day headers show the full weekday, the month name and the day number; the time format is
     * exposed through getTimeFormatter.
     */
    private static final SimpleDateFormat dayFormatter = new SimpleDateFormat("EEEE LLLL d");
    private static final SimpleDateFormat timeFormatter = new SimpleDateFormat("h:mm a");

    public static SimpleDateFormat getTimeFormatter() {
        return timeFormatter;
    }

    public static PushViewController newInstance(ConfigDictionary dict) {
        final PushViewController pushViewController=new PushViewController();
        // The title is placed in args before the fragment is shown.
        pushViewController.args.putString("pageTitle", "Subscribed Topics");
        return pushViewController;
    }

    /* (non-Javadoc)
     * @see androidx.fragment.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resID = R.layout.fragview_push;

        isGrouped = true;
        // The push update action and its receiver are stored in the base class fields.
        lFilter = new IntentFilter(PushManager.updateAction);
        lReceiver = receiver;
        footersEnabled(true);
        // a hidden header shows only the topics list
        this.activeTabIndex = args.getBoolean("hideHeader") ? 1 : 0;

    }


    /**
     * Gives code in this package the controller's private refresh task.
     */
    static Runnable getRefreshTask(PushViewController controller) {
        return controller.refreshTask;
    }

    /* (non-Javadoc)
     * @see androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        final View headerGroup=view.findViewById(R.id.headerGroup);
        // only show the header if we have both tabs
        if(this.activeTabIndex==1) {
            headerGroup.setVisibility(View.GONE);
            return view;
        }
        final TabLayout theTabs = (TabLayout)view.findViewById(R.id.pushTab);
        theTabs.addTab(theTabs.newTab().setText("Recent Messages"));
        theTabs.addTab(theTabs.newTab().setText("Subscribed Topics"));
        // Tab 0 is selected before headerListener is added, so this first selection does not reach
        // the listener.
        final TabLayout.Tab selectedTab = theTabs.getTabAt(0);
        selectedTab.select();
        theTabs.addOnTabSelectedListener(headerListener);
        return view;
    }

    /* (non-Javadoc)
     * @see androidx.fragment.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        // make sure our notification history isn't stale. If it is, then
        // fire off a request for notification history.
        PushManager pushManager = PushManager.getInstance();
        // History is fetched only when more than 60000 ms have passed since lastHistoryFetch; a
        // fetch at 10:00:00 allows the next one after 10:01:00.
        if (System.currentTimeMillis() > pushManager.lastHistoryFetch.getTime() + 60000L) {
            if (ResortApp.isNetworkAvailable()) {
                // The request asks for at most 15 messages, searched by the resort's production
                // application code and sent with the push manager's auth token; onPause hides the
                // spinner shown here.
                String appCode = ((ConfigDictionary) ResortApp.resortApi.resort.get("pushCode")).getString("productionCode");
                ConfigDictionary request = new ConfigDictionary();
                ConfigDictionary body = new ConfigDictionary();
                request.setObject(pushManager.authToken, "auth");
                request.setObject("applicationCode", "searchBy");
                request.setObject(appCode, "value");
                request.setObject(15, "limitMessages");
                body.put("request", request);
                pushManager.sendRequest(body, "https://cp.pushwoosh.com/json/1.3/getPushHistory");
                ResortApp.showSpinner("");
            } else {
                // not connected to internet. cannot retrieve history
                // report error
                ResortApp.showNoInternetAlert("Cannot retrieve messages");
            }
        }
        // mark each topic as enabled or not
        PushManager manager = PushManager.getInstance();
        // Topics are marked only when tag preferences are loaded, and with notifications turned
        // off every topic is marked disabled.
        if (manager.tagPrefs != null) {
            boolean pushEnabled = PushManager.areNotificationsEnabled();
            for (Object o : manager.topics.items) {
                ConfigDictionary topic = (ConfigDictionary) o;
                String tag = topic.getString("pw_notification_tag_name");
                boolean enabled;
                if (pushEnabled) {
                    // The basedistance topic needs the local push preference and a nearbyState
                    // other than -1; every other topic is enabled when its stored tag value is
                    // above 0, where a missing tag counts as 0.
                    if ("basedistance".equals(tag))
                        enabled = AppPreferences.getBooleanPref("localPushEnabled")
                                && GeofenceManager.getInstance().nearbyState != -1;
                    else
                        enabled = manager.tagPrefs.getInt(tag, 0) > 0;
                } else {
                    enabled = false;
                }
                topic.setObject(enabled, "enabled");
            }
        }
    }

    /**
     * Logs that this content has been viewed.
     */
    @Override
    public void onStart() {
        super.onStart();
        String action = "Notifications";
        ResortApp.logScreenView("Report", action);
    }

    // receives push-updated message and refreshes the display
    private final BroadcastReceiver receiver = new ControllerBroadcastReceiver(this, 15);

    @Override
    public void onPause() {
        ResortApp.showSpinner(null);
        super.onPause();
    }

    // 0 = notifications, 1 = subscribed topics
    int activeTabIndex;

    // swaps the active list based on the user's tab selection
    private final TabLayout.OnTabSelectedListener headerListener = new TabChangeListener(this, 0);

    @Override
    public int numberOfSections() {
        // The topics tab is a single section with one row for each topic.
        if (this.activeTabIndex == 0)
            return PushManager.getInstance().messageGroups.items.size();
        else
            return 1;
    }

    @Override
    public int numberOfRowsInSection(int section) {
        if (this.activeTabIndex == 0) {
            JsonArray rowArray = (JsonArray) PushManager.getInstance().messageGroups.get(section);
            return rowArray.items.size();
        } else {
            return PushManager.getInstance().topics.items.size();
        }
    }

    // returns the dictionary for the given section and row
    public ConfigDictionary dictionaryForSectionRow(IndexPath path) {
        JsonArray rowArray = (JsonArray) PushManager.getInstance().messageGroups.get(path.section);
        return (ConfigDictionary) rowArray.get(path.row);
    }

    @Override
    public String titleForHeaderInSection(int section) {
        // if we are presenting the list of subscribed topics, don't display any title
        if (this.activeTabIndex != 0)
            return null;

        JsonArray rowArray = (JsonArray) PushManager.getInstance().messageGroups.get(section);
        if (rowArray.items.size() == 0) {
            return null;
        }
        ConfigDictionary dict = (ConfigDictionary) rowArray.get(0);
        Date date = dict.getDate("date");
        // The first message's date labels the section: "Today" when isSameDay holds with a null
        // first argument, "Yesterday" for the day of the instant 24*3600*1000 = 86,400,000 ms
        // earlier, and otherwise the dayFormatter text.
        if (ConfigUtils.isSameDay(null, date))
            return "Today";
        if (ConfigUtils.isSameDay(new Date(System.currentTimeMillis() - 24 * 3600 * 1000), date))
            return "Yesterday";
        return dayFormatter.format(date);
    }

    @Override
    public String titleForFooterInSection(int section) {
        String name = ResortApp.resortApi.getResortName();

        // if we aren't viewing the notifications screen, then we're viewing the topics list.
        // we want to give the user a description of how that list works.
        if (this.activeTabIndex != 0) {
            // On the topics tab, this explanation appears under its single section and names the
            // resort twice.
            StringBuilder sb = new StringBuilder();
            sb.append("Choose the topics on which the resort may send you messages.");
            sb.append("\n\n");
            sb.append("When you choose \u201cAll topics while I'm near ");
            sb.append(name);
            sb.append("\u201d, and you are at or near ");
            sb.append(name);
            sb.append(", you will receive all messages, regardless of your other topic settings.");

            return sb.toString();
        }

        // this should only show in initial screen for notifications.
        if (section != 0)
            return null;

        // On the messages tab, only section 0 gets a footer, and only when that section has no
        // messages.
        JsonArray rowArray = (JsonArray) PushManager.getInstance().messageGroups.get(section);
        if (rowArray.items.size() != 0)
            return null;

        // The string resource is a format string that takes the resort name.
        String footer = String.format(getString(R.string.recentMessageFooter), name);
        return footer;
    }

    @Override
    public void tappedAt(IndexPath path) {
        ConfigDictionary dict = dictionaryForSectionRow(path);
        // Opens the message's url in a web view titled with the message's title.
        host.showFragment(WebViewController.newInstance(dict.getString("url"), dict.getString("title")));
    }

    @Override
    public BaseRowHolder holderForType(int type) {
        // The holder is chosen by the active tab; the type argument is not used.
        return (this.activeTabIndex != 0) ? new MessageHolder(this) : new ListRowHolder(this);
    }

    private final Runnable refreshTask = new BackgroundTask(8);

}
