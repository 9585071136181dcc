/*
 * Lists lifts from the LiftStatus singleton's liftGroups, where each group is a dictionary with a
 * groupName and a lifts array, as the sections and rows of a BaseListFragment. onCreate gives the
 * base class a lifts-updated intent filter and receiver and configures the list from the
 * LiftStatus config. The page title is rebuilt on each resume from a status title, or from the
 * base title and status date. The refresh menu item asks LiftStatus to refresh and shows a
 * spinner, which onPause hides.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.core.ConfigUtils;
import app.core.LiftStatus;
import app.core.ResortApp;
import app.dispatch.BaseMainActivity;
import model.ConfigDictionary;
import model.JsonArray;
import com.welriria.SNOWKING.R;

import java.util.Date;

/**
 * Displays lift status.
 */
public class LiftsViewController extends BaseListFragment {

    public static final String LOG_TAG = "LiftsView";
    /**
     * Label arrays read by position through getServiceOptions and getPatrolOptions; for example,
     * index 3 of the service labels is "Bottom & Top".
     */
    private static final String[] serviceOptions = {"No", "Bottom", "Top", "Bottom & Top", "Middle", "Bottom & Middle"};

    private static final String[] patrolOptions = {"No", "Yes"};

    public static LiftsViewController newInstance(ConfigDictionary dict) {
        return new LiftsViewController();
    }

    /* (non-Javadoc)
     * @see androidx.fragment.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The filter and receiver go into the base class fields before configureFromDictionary
        // runs.
        lFilter = new IntentFilter(LiftStatus.liftsUpdatedAction);
        lReceiver = receiver;
        // The title from the arguments is kept as the base for buildTitle, which later overwrites
        // pageTitle in args.
        baseTitle = args.getString("pageTitle");
        configureFromDictionary(LiftStatus.getInstance().config);
    }

    /* (non-Javadoc)
     * @see androidx.fragment.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        buildTitle();
    }

    public static String[] getServiceOptions() {
        return serviceOptions;
    }

    public static String[] getPatrolOptions() {
        return patrolOptions;
    }

    // builds the page title, including the status date when known
    public void buildTitle() {
        // A non-null static statusTitle is used as it is; otherwise the base title is formatted
        // with the status date, or used alone when no date is known.
        String title = LiftStatus.statusTitle;
        if (title == null) {
            Date statusDate = LiftStatus.getInstance().statusDate;
            title = statusDate != null ? ConfigUtils.formatDate(baseTitle, statusDate) : baseTitle;
        }
        args.putString("pageTitle", title);
        // The bar shows the title of whichever fragment is in the container, so this update
        // appears only when this fragment is the one displayed.
        androidx.fragment.app.Fragment fragment = host.fragmentManager.findFragmentById(R.id.fragmentContainer);
        String currentTitle = fragment.getArguments().getString("pageTitle");
        host.barController.setTitle(currentTitle);
    }

    @Override
    public void onPause() {
        ResortApp.showSpinner(null);
        super.onPause();
    }

    /**
     * Logs that this content has been viewed.
     */
    @Override
    public void onStart() {
        super.onStart();
        String action = "Lifts";
        ResortApp.logScreenView("Report", action);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.generalrefresh_main, menu);
        host.tintMenuIcons(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==R.id.menu_generalrefresh) {
            // The spinner is shown only when refresh returns true; onPause hides it by passing
            // null.
            if (LiftStatus.getInstance().refresh(true))
                ResortApp.showSpinner("");
        }
        // Every menu item is reported as handled, not only the refresh item.
        return true;
    }

    @Override
    public int numberOfSections() {
        JsonArray sectArray = LiftStatus.getInstance().liftGroups;
        // One section for each lift group, and one row for each entry in that group's lifts array.
        return sectArray.items.size();
    }

    @Override
    public int numberOfRowsInSection(int section) {
        ConfigDictionary sectDict = (ConfigDictionary) LiftStatus.getInstance().liftGroups.get(section);
        JsonArray liftArray = (JsonArray) sectDict.get("lifts");
        return liftArray.items.size();
    }

    // returns the dictionary for the given section and row
    public ConfigDictionary dictionaryForSectionRow(IndexPath path) {
        ConfigDictionary sectDict = (ConfigDictionary) LiftStatus.getInstance().liftGroups.get(path.section);
        JsonArray liftArray = (JsonArray) sectDict.get("lifts");
        return (ConfigDictionary) liftArray.get(path.row);
    }

    @Override
    public String titleForHeaderInSection(int section) {
        ConfigDictionary sectDict = (ConfigDictionary) LiftStatus.getInstance().liftGroups.get(section);
        return sectDict.getString("groupName");
    }

    @Override
    public void tappedAt(IndexPath path) {
        ConfigDictionary dict = dictionaryForSectionRow(path);
        // A lift with a "url" key opens a web page. All other lifts open a LiftDetailDialog.
        if (dict.map.containsKey("url")) {
            host.showFragment(WebViewController.newInstance(dict.getString("url"), ""));
            return;
        }
        new LiftDetailDialog(host, dict);
    }

    @Override
    public BaseRowHolder holderForType(int type) {
        // The same detail row holder is used for every row type.
        return new DetailRowViewHolder(this, 2);
    }

    // base page title
    private String baseTitle;

    // receives status-updated message and refreshes the display
    private final BroadcastReceiver receiver = new ControllerBroadcastReceiver(this, 13);
}
