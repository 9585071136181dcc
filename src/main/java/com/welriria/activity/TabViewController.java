/*
 * Hosts the main tabbed screen: a bottom navigation bar built from configured bar items, a list of
 * every configured view, and a toolbar whose home button, logo and title follow configuration
 * flags and the back stack depth. onCreate reads "barItems" and "viewItems" from the master views,
 * resolves their titles, gives each bottom item the id of its index, then syncs the bars and opens
 * tab 0. selectTab swaps the page fragment in the container, or, for a negative position, removes
 * every fragment and shows the list; both paths end in updateToolbar. Back stack changes go
 * through updateNavigationState, which switches the toolbar between pushed-page mode and tab-root
 * mode. The home button pops a pushed page, toggles between the list and the first tab, or opens
 * the emergency dialog.
 */
package com.welriria.activity;

import android.app.backup.BackupManager;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import app.core.MainHandlerTask;

import app.dispatch.BaseMainActivity;
import app.dispatch.MultiCallback;
import app.dispatch.ItemClickListener;
import app.dispatch.ListAdapter;

import model.ConfigDictionary;
import model.JsonArray;

import app.core.ResortApp;
import app.core.ContactHelper;
import app.core.ConfigUtils;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welriria.SNOWKING.R;

import java.io.IOException;
import java.util.Iterator;

public class TabViewController extends BaseMainActivity {
    public static final int DEFAULT_POSITION = 0;

    /**
     * Bar-tinted gripper set in onCreate; used as the home indicator when "moreFromNavBar" is on
     * and tab 0 is the current position.
     */
    public Drawable gripperDrawable;
    /**
     * Full list of configured views; selectTab makes it visible for a negative position.
     */
    public ListView tabList;
    /**
     * Parsed from the "iconColor" master-view value when present, otherwise the resort theme
     * color.
     */
    public int iconColor;
    /**
     * Bar entries in bottom-navigation order; a position passed to selectTab or updateToolbar is
     * an index into this array.
     */
    public JsonArray barItems;

    /**
     * The handler and bar hide task are built here, before any lifecycle callback runs.
     */
    public TabViewController() {
        this.handler = new Handler(Looper.getMainLooper());
        this.barsHideTask = new MainHandlerTask(this, 3);
    }

    public final void updateNavigationState() {
        // A non-empty back stack means a detail page is pushed over the tabs
        boolean hasBackStack = this.fragmentManager.getBackStackEntryCount() > 0;
        // barsHidden is true exactly while a page is pushed; onOptionsItemSelected reads it to
        // decide whether home means back.
        this.barsHidden = hasBackStack;
        if (hasBackStack) {
            Fragment pushedFragment = this.fragmentManager.findFragmentById(R.id.fragmentContainer);
            if (pushedFragment != null) {
                applyOrientation(pushedFragment);
            }
            // secondaryFragment tracks the pushed page, or null at the tab root.
            this.secondaryFragment = pushedFragment;
        } else {
            this.secondaryFragment = null;
            if (!ResortApp.configLoaded) {
                // Portrait is used for the tab screens until configuration is loaded.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        // The keyboard is hidden so it does not stay open over the page that is now showing.
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
        if (this.barsHidden) {
            // Passing 0 restores the default up arrow, so a pushed page always shows a plain back
            // control rather than the gripper or cross.
            this.barController.setHomeAsUpIndicator(0);
            this.barController.setDisplayHomeAsUpEnabled(true);
            if (ResortApp.resortApi.isOpen) {
                this.barController.setDisplayShowTitleEnabled(true);
                this.barController.setDisplayUseLogoEnabled(false);
            }
            Fragment topFragment = this.fragmentManager.findFragmentById(R.id.fragmentContainer);
            if (topFragment != null) {
                this.barController.setIcon(0);
                // Assumes each pushed fragment carries arguments holding "pageTitle"; a fragment
                // without arguments would throw here.
                this.barController.setTitle(topFragment.getArguments().getString("pageTitle"));
            }
        } else {
            // With no fragments in the container the list is showing, so -1 is passed and
            // updateToolbar sets up list mode instead of a tab.
            updateToolbar(this.fragmentManager.getFragments().size() > 0 ? this.bottomNav.getSelectedItemId() : -1);
            if (ResortApp.resortApi.isOpen) {
                this.barController.setDisplayShowTitleEnabled(false);
                this.barController.setDisplayUseLogoEnabled(true);
            } else {
                this.barController.setIcon(R.mipmap.ic_launcher);
                // When the resort API is not open there is no logo, so the launcher icon and app
                // name, led by a space, take its place.
                this.barController.setTitle(" " + getResources().getString(R.string.app_name));
            }
        }
        scheduleBarsHide();
    }
    
    /**
     * A position of 0 or more is an index into barItems; primaryFragment is set only for tabs
     * after the first, so it stays null on tab 0.
     */
    public final void selectTab(int position) {
        if (position >= 0) {
            ConfigDictionary configDictionary = (ConfigDictionary) this.barItems.get(position);
            Fragment pageFragment = createPageFragment(configDictionary);
            if (pageFragment != null) {
                // The whole back stack is popped so the new tab starts at its root with no detail
                // pages left over from the previous tab.
                this.fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                applyOrientation(pageFragment);
                FragmentTransaction transaction = this.fragmentManager.beginTransaction();
                // The four fades cover enter, exit, pop enter and pop exit.
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
                // The page title doubles as the fragment tag.
                transaction.replace(R.id.fragmentContainer, pageFragment, pageFragment.getArguments().getString("pageTitle"));
                transaction.commit();
                this.primaryFragment = position > 0 ? pageFragment : null;
            }
        } else {
            // A negative position shows the full menu list and removes the tab pages
            this.fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            this.tabList.setVisibility(View.VISIBLE);
            for (Fragment fragment : this.fragmentManager.getFragments()) {
                // Each fragment is removed in its own transaction, leaving the container empty so
                // the list beneath is visible.
                FragmentTransaction transaction = this.fragmentManager.beginTransaction();
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
                transaction.remove(fragment);
                transaction.commit();
            }
            ResortApp.logScreenView("Action", "Main Menu");
        }
        // Runs for both branches, so -1 puts the toolbar in list mode.
        updateToolbar(position);
    }
    
    /**
     * With "moreFromNavBar" on, position 2 gets the empty gripper, 0 the tinted gripper and -1 the
     * default indicator; otherwise a cross appears only if "emergencyButton" is set and an
     * emergency contact exists. Only positions above 0 show a title, taken from that bar item's
     * "baseTitle"; 0 and -1 show the logo.
     */
    public final void updateToolbar(int position) {
        if (ResortApp.resortApi.masterViews.getBoolean("moreFromNavBar")) {
            if (position > 0) {
                this.barController.setHomeAsUpIndicator(ResortApp.instance.getDrawable(R.drawable.gripper_empty));
                this.barController.setHomeButtonEnabled(true);
            } else if (position == 0) {
                this.barController.setHomeAsUpIndicator(this.gripperDrawable);
                this.barController.setHomeButtonEnabled(true);
            } else {
                this.barController.setHomeAsUpIndicator(0);
                this.barController.setHomeButtonEnabled(true);
            }
            this.barController.setDisplayHomeAsUpEnabled(true);
        } else if (ResortApp.resortApi.masterViews.getBoolean("emergencyButton") && ContactHelper.getInstance().getEmergencyContact() != null) {
            this.barController.setHomeAsUpIndicator(R.drawable.cross);
            this.barController.setDisplayHomeAsUpEnabled(true);
        } else {
            this.barController.setDisplayHomeAsUpEnabled(false);
        }
        if (position > 0) {
            this.barController.setDisplayShowTitleEnabled(true);
            this.barController.setDisplayUseLogoEnabled(false);
            this.barController.setTitle(ResortApp.getStringByName(((ConfigDictionary) this.barItems.get(position)).getString("baseTitle")));
            return;
        }
        this.barController.setDisplayShowTitleEnabled(false);
        this.barController.setDisplayUseLogoEnabled(true);
    }
    
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_tab);
        // The shared toolbar is shown and the my-tracks toolbar hidden before it becomes the
        // support action bar.
        this.toolbarBase = findViewById(R.id.toolbar);
        findViewById(R.id.toolbarMyTracks).setVisibility(View.GONE);
        this.toolbarBase.setVisibility(View.VISIBLE);
        this.tintColor = ResortApp.instance.getColor(R.color.barTintColor);
        setSupportActionBar(this.toolbarBase);
        this.barController = getSupportActionBar();
        this.barController.setDisplayShowHomeEnabled(true);
        if (ResortApp.resortApi.isOpen) {
            // "templateLogo" decides whether the logo is tinted with the bar tint color or used as
            // drawn.
            this.barController.setLogo(ResortApp.resortApi.resort.getBoolean("templateLogo") ? ResortApp.getTintedDrawable(R.drawable.logo, ResortApp.resortApi.barTintColor) : ResortApp.instance.getDrawable(R.drawable.logo));
        }
        this.gripperDrawable = ResortApp.getTintedDrawable(R.drawable.gripper, ResortApp.resortApi.barTintColor);
        this.tabList = findViewById(R.id.tab_list);
        this.tabList.setOnItemClickListener(new ItemClickListener(this, 0));
        this.barItems = (JsonArray) ResortApp.resortApi.masterViews.get("barItems");
        this.configStore = (JsonArray) ResortApp.resortApi.masterViews.get("viewItems");
        ContactHelper.getInstance().setActiveContact(null);
        // Each view item gets resolved "fragmentTitle" and "explainText" values before the list
        // adapter at the end of onCreate reads the same dictionaries.
        Iterator it = this.configStore.items.iterator();
        while (it.hasNext()) {
            ConfigDictionary configDictionary = (ConfigDictionary) it.next();
            configDictionary.setObject(ResortApp.getStringByName(configDictionary.getString("baseTitle")), "fragmentTitle");
            configDictionary.setObject(ResortApp.getStringByName(configDictionary.getString("baseExplainText")), "explainText");
        }
        String iconColorValue = ResortApp.resortApi.masterViews.getString("iconColor");
        if (iconColorValue != null) {
            this.iconColor = ConfigUtils.parseColor(iconColorValue);
        } else {
            this.iconColor = ResortApp.resortApi.themeColor;
        }
        this.bottomNav = findViewById(R.id.bottom_navigation);
        this.bottomNav.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);
        this.bottomNav.setOnItemSelectedListener(new MultiCallback(this, 0));
        Menu menu = this.bottomNav.getMenu();
        menu.clear();
        Iterator barIterator = this.barItems.items.iterator();
        // Item ids count up from 0 in bar order, so a selected item id equals its index in
        // barItems.
        int itemId = 0;
        while (barIterator.hasNext()) {
            ConfigDictionary barItem = (ConfigDictionary) barIterator.next();
            menu.add(0, itemId, 0, ResortApp.getStringByName(barItem.getString("baseTitle"))).setIcon(ResortApp.getDrawableResId(barItem.getString("image")));
            itemId++;
        }
        if (!ResortApp.resortApi.masterViews.getBoolean("moreFromNavBar")) {
            // Id -1 is the same value selectTab treats as the full list; this entry is added only
            // when the gripper in the toolbar does not already offer the list.
            menu.add(0, -1, 0, "More").setIcon(R.drawable.hamburger);
        }
        this.tabList.setAdapter(new ListAdapter(this, this.configStore));
        // Bars are synced for the empty back stack first, then tab 0 is selected in the bar and
        // shown.
        updateNavigationState();
        this.bottomNav.setSelectedItemId(0);
        selectTab(0);
        // Notifies the backup service that app data changed so a backup can be scheduled.
        new BackupManager(ResortApp.appContext).dataChanged();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        // While a page is pushed the menu stays empty; items appear only at the tab root.
        if (this.fragmentManager.getBackStackEntryCount() == 0) {
            getMenuInflater().inflate(R.menu.mainmenu, menu);
            // "emergencyButtonSingle" keeps the emergency item and drops preferences; otherwise
            // preferences stay and emergency goes.
            if (ResortApp.resortApi.masterViews.getBoolean("emergencyButtonSingle")) {
                menu.removeItem(R.id.menu_preferences);
            } else {
                menu.removeItem(R.id.menu_emergency);
            }
            Menu subMenu = menu.findItem(R.id.menu_info).getSubMenu();
            subMenu.findItem(R.id.about_version).setTitle("Version: " + ResortApp.versionName);
            subMenu.findItem(R.id.about_name).setTitle("Name: " + ResortApp.appName);
            try {
                // The help entry is only kept when a help page exists for the country
                ResortApp.appContext.getAssets().open("help/" + ResortApp.resortApi.getCountryCode() + ".html").close();
            } catch (IOException unused) {
                menu.findItem(R.id.menu_help).getSubMenu().removeItem(R.id.help_code);
            }
            tintMenuIcons(menu, R.id.menu_emergency);
        }
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Only the toolbar home button is handled here; every other item goes to the base
        // activity.
        if (itemId != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        if (this.barsHidden) {
            // A pushed page is popped one level; onBackStackChanged then restores the bars.
            this.fragmentManager.popBackStack();
        } else if (ResortApp.resortApi.masterViews.getBoolean("moreFromNavBar") && this.bottomNav.getSelectedItemId() == 0) {
            // On the first tab the gripper toggles: fragments present means a page is showing, so
            // the list opens; an empty container means the list is showing, so tab 0 returns.
            if (this.fragmentManager.getFragments().size() > 0) {
                selectTab(-1);
            } else {
                selectTab(0);
            }
        } else if (ResortApp.resortApi.masterViews.getBoolean("emergencyButton")) {
            showEmergencyDialog();
        }
        return true;
    }

    /**
     * A page pushed or popped changes the bars, so they are brought in line with the back stack.
     */
    @Override
    public final void onBackStackChanged() {
        updateNavigationState();
    }
}
