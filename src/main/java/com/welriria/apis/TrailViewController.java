/*
 * Lists trails in sections taken from TrailStatus's trailGroups array, where each group holds a
 * groupName and a trails array of trail dictionaries. The icon bitmaps are decoded once into
 * static fields shared by every instance, and onCreate takes the current groups and config.
 * setTrailGroups swaps in new groups and redraws. A tapped row becomes a ContactAdapter detail
 * page, and the refresh menu item asks TrailStatus to reload, with a spinner that onPause clears.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.core.ResortApp;
import app.core.TrailStatus;
import model.ConfigDictionary;
import model.JsonArray;

import com.welriria.SNOWKING.R;

/**
 * Trail status list: one section per trail group of TrailStatus, one TrailRowHolder row per trail
 * with its level, status, grooming, snow-making and night icons. A trail with a path opens its
 * detail page (ContactAdapter), whose Map row shows it on the trail map.
 */
public class TrailViewController extends BaseListFragment {
    /** Indexed by a trail's level. */
    public static Bitmap[] levelImage;
    /** Indexed by runStatus + 1: no status, closed, open. */
    public static Bitmap[] statusImage;
    public static Bitmap groomedImage, partlyGroomedImage, snowImage, nightImage;

    private JsonArray trailGroups;

    private final BroadcastReceiver receiver = new ControllerBroadcastReceiver(this, 17);

    public static TrailViewController newInstance(ConfigDictionary dictionary) {
        return new TrailViewController();
    }

    public static int rowLayoutId(TrailViewController controller) {
        return R.layout.listrow_trail;
    }

    /** True when the trail config gives distances in metric units. */
    public static boolean distanceUnits(TrailViewController controller) {
        return TrailStatus.getInstance().config.getBoolean("SIUnits");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lFilter = new IntentFilter(TrailStatus.trailsUpdatedAction);
        lReceiver = receiver;
        // levelImage stands for the whole set: all the bitmaps below are assigned together, so one
        // null check decodes them only on the first creation.
        if (levelImage == null) {
            levelImage = new Bitmap[] {bitmap(R.drawable.trail_easy), bitmap(R.drawable.trail_intermediate),
                    bitmap(R.drawable.trail_advanced), bitmap(R.drawable.trail_expert)};
            // Slot 0 stays null so a trail with runStatus -1 draws no status icon.
            statusImage = new Bitmap[] {null, bitmap(R.drawable.trail_closed), bitmap(R.drawable.trail_open)};
            groomedImage = bitmap(R.drawable.trail_groomed);
            partlyGroomedImage = bitmap(R.drawable.trail_groomed_partly);
            snowImage = bitmap(R.drawable.trail_snowmaking);
            nightImage = bitmap(R.drawable.trail_night);
        }
        // The list only changes after this when setTrailGroups replaces the array.
        trailGroups = TrailStatus.getInstance().trailGroups;
        configureFromDictionary(TrailStatus.getInstance().config);
    }

    private static Bitmap bitmap(int id) {
        return BitmapFactory.decodeResource(ResortApp.instance.getResources(), id);
    }

    public void setTrailGroups(JsonArray groups) {
        trailGroups = groups;
        dataUpdated();
    }

    public ConfigDictionary dictionaryForSectionRow(IndexPath path) {
        // The section picks the group and the row picks the trail inside its trails array: section
        // 1, row 2 is the third trail of the second group.
        return (ConfigDictionary) ((ConfigDictionary) trailGroups.get(path.section)).getArray("trails").get(path.row);
    }

    @Override
    public int numberOfSections() {
        return trailGroups.items.size();
    }

    @Override
    public int numberOfRowsInSection(int section) {
        return ((ConfigDictionary) trailGroups.get(section)).getArray("trails").items.size();
    }

    @Override
    public String titleForHeaderInSection(int section) {
        return ((ConfigDictionary) trailGroups.get(section)).getString("groupName");
    }

    @Override
    public BaseRowHolder holderForType(int type) {
        return new TrailRowHolder(this);
    }

    @Override
    public void tappedAt(IndexPath path) {
        ContactAdapter detail = new ContactAdapter(dictionaryForSectionRow(path));
        detail.hasExtras = distanceUnits(this);
        // hasExtras carries the config's SIUnits flag, and the page is titled with the trail's
        // name.
        host.showFragmentWithTitle(detail, detail.contact.getString("name"));
    }

    @Override
    public void onStart() {
        super.onStart();
        ResortApp.logScreenView("Report", "Trails");
    }

    @Override
    public void onPause() {
        // Clears any refresh spinner so it does not stay up over the next page.
        ResortApp.showSpinner(null);
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only the items of generalrefresh_main.
        menu.clear();
        inflater.inflate(R.menu.generalrefresh_main, menu);
        host.tintMenuIcons(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The spinner shows only when refresh(true) returns true; every item is reported as
        // handled either way.
        if (item.getItemId() == R.id.menu_generalrefresh && TrailStatus.getInstance().refresh(true)) {
            ResortApp.showSpinner("");
        }
        return true;
    }
}
