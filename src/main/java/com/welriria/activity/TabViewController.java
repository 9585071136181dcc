package com.welriria.activity;

import app.callback.CompletionCallback;

import a5.a_2;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.c1_2;
import androidx.fragment.app.w0_2;
import androidx.lifecycle.z_2;

import app.dispatch.BaseMainActivity;
import app.dispatch.MultiCallback;
import app.dispatch.ItemClickListener;
import app.dispatch.ListAdapter;

import app.config.ConfigDictionary;
import app.config.JsonArray;

import app.core.ResortApp;
import app.core.ContactHelper;
import app.core.ConfigUtils;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welriria.SNOWKING.R;

import i.a0_2;
import i.h0_2;
import i.i_2;
import i.m0_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tb.t1_2;

/**
 * Hosts the bottom-navigation tabs built from "barItems" and the menu list built from "viewItems".
 * A non-empty back stack means a detail page is pushed and the bars are hidden.
 */
public class TabViewController extends BaseMainActivity {
    public static final int DEFAULT_POSITION = 0;

    public Drawable gripperDrawable;
    public ListView tabList;
    public int iconColor;
    public JsonArray barItems;

    public TabViewController() {
        getSavedStateRegistry().c("androidx:appcompat", new a_2(this));
        addOnContextAvailableListener(new i_2(this));
        this.handler = new Handler(Looper.getMainLooper());
        registerForActivityResult(new w0_2(2), new CompletionCallback(7));
        this.lifecycleObserver = new z_2(this, 3);
    }

    /**
     * Call after every back stack change; it derives barsHidden and secondaryFragment from the
     * stack and resets the toolbar.
     */
    public final void updateNavigationState() {
        ArrayList backStack = this.fragmentManager.d;
        // A non-empty back stack means a detail page is pushed over the tabs
        boolean hasBackStack = (backStack != null ? backStack.size() : 0) > 0;
        this.barsHidden = hasBackStack;
        if (hasBackStack) {
            Fragment pushedFragment = this.fragmentManager.A(R.id.fragmentContainer);
            if (pushedFragment != null) {
                applyOrientation(pushedFragment);
            }
            this.secondaryFragment = pushedFragment;
        } else {
            this.secondaryFragment = null;
            if (!ResortApp.configLoaded) {
                // 1 is portrait, used for the tab screens until configuration is loaded.
                setRequestedOrientation(1);
            }
        }
        // The soft keyboard is dismissed so it does not stay over the page after navigating.
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
        if (this.barsHidden) {
            this.barController.W(0);
            this.barController.S(true);
            if (ResortApp.resortApi.isOpen) {
                this.barController.U(true);
                this.barController.V(false);
            }
            Fragment topFragment = this.fragmentManager.A(R.id.fragmentContainer);
            if (topFragment != null) {
                this.barController.Z(0);
                // Pushed fragments must carry arguments with a "pageTitle" entry; getArguments()
                // is used without a null check.
                this.barController.c0(topFragment.getArguments().getString("pageTitle"));
            }
        } else {
            // -1 is the menu-list state, used when no fragment is currently added.
            updateToolbar(this.fragmentManager.c.f().size() > 0 ? this.bottomNav.getSelectedItemId() : -1);
            if (ResortApp.resortApi.isOpen) {
                this.barController.U(false);
                this.barController.V(true);
            } else {
                this.barController.Z(R.mipmap.ic_launcher);
                this.barController.c0(" " + getResources().getString(R.string.app_name));
            }
        }
        scheduleBarsHide();
    }
    
    /**
     * Position indexes barItems and must be a valid index when not negative. Only tabs after the
     * first are kept as primaryFragment.
     */
    public final void selectTab(int position) {
        if (position >= 0) {
            ConfigDictionary configDictionary = (ConfigDictionary) this.barItems.get(position);
            Fragment pageFragment = createPageFragment(configDictionary);
            if (pageFragment != null) {
                this.fragmentManager.v(new c1_2(this.fragmentManager, null, -1, 1), false);
                applyOrientation(pageFragment);
                BackStackRecord backStackRecord = new BackStackRecord(this.fragmentManager);
                backStackRecord.b = android.R.anim.fade_in;
                backStackRecord.c = android.R.anim.fade_out;
                backStackRecord.d = android.R.anim.fade_in;
                backStackRecord.e = android.R.anim.fade_out;
                // The page title doubles as the fragment tag.
                backStackRecord.d(R.id.fragmentContainer, pageFragment, pageFragment.getArguments().getString("pageTitle"), 2);
                backStackRecord.f(false);
                this.primaryFragment = position > 0 ? pageFragment : null;
            }
        } else {
            // A negative position shows the full menu list and removes the tab pages
            this.fragmentManager.v(new c1_2(this.fragmentManager, null, -1, 1), false);
            this.tabList.setVisibility(0);
            for (Fragment fragment : (List<Fragment>) this.fragmentManager.c.f()) {
                BackStackRecord backStackRecord = new BackStackRecord(this.fragmentManager);
                backStackRecord.b = android.R.anim.fade_in;
                backStackRecord.c = android.R.anim.fade_out;
                backStackRecord.d = android.R.anim.fade_in;
                backStackRecord.e = android.R.anim.fade_out;
                backStackRecord.h(fragment);
                backStackRecord.f(false);
                ResortApp.logScreenView("Action", "Main Menu");
            }
        }
        updateToolbar(position);
    }
    
    /**
     * Position 0 shows the gripper, a later tab shows an empty gripper and its title, and -1 is
     * the menu list.
     */
    public final void updateToolbar(int position) {
        if (ResortApp.resortApi.masterViews.getBoolean("moreFromNavBar")) {
            if (position > 0) {
                Drawable drawable = ResortApp.instance.getDrawable(R.drawable.gripper_empty);
                this.barController.X(drawable);
                this.barController.Y();
            } else if (position == 0) {
                this.barController.X(this.gripperDrawable);
                this.barController.Y();
            } else {
                this.barController.W(0);
                this.barController.Y();
            }
            this.barController.S(true);
        } else if (ResortApp.resortApi.masterViews.getBoolean("emergencyButton") && ContactHelper.getInstance().getEmergencyContact() != null) {
            this.barController.W(R.drawable.cross);
            this.barController.S(true);
        } else {
            this.barController.S(false);
        }
        if (position > 0) {
            this.barController.U(true);
            this.barController.V(false);
            // The title comes from the "baseTitle" resource name of the matching bar item.
            this.barController.c0(ResortApp.getStringByName(((ConfigDictionary) this.barItems.get(position)).getString("baseTitle")));
            return;
        }
        this.barController.U(false);
        this.barController.V(true);
    }
    
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_tab);
        this.toolbarBase = (Toolbar) findViewById(R.id.toolbar);
        ((Toolbar) findViewById(R.id.toolbarMyTracks)).setVisibility(8);
        this.toolbarBase.setVisibility(0);
        this.tintColor = ResortApp.instance.getColor(R.color.barTintColor);
        Toolbar toolbarBase = this.toolbarBase;
        a0_2 appCompatDelegate = (a0_2) getDelegate();
        // This mirrors setSupportActionBar: the theme must not supply a window decor action bar,
        // or the check below throws.
        if (appCompatDelegate.j instanceof Activity) {
            appCompatDelegate.A();
            t1_2 actionBar = appCompatDelegate.o_3;
            if (actionBar instanceof m0_2) {
                throw new IllegalStateException("This Activity already has an action bar supplied by the window decor. Do not request Window.FEATURE_SUPPORT_ACTION_BAR and set windowActionBar to false in your theme to use a Toolbar instead.");
            }
            appCompatDelegate.p = null;
            if (actionBar != null) {
                actionBar.H();
            }
            appCompatDelegate.o_3 = null;
            if (toolbarBase != null) {
                Object host = appCompatDelegate.j;
                // The title is taken from the activity when the host is one.
                h0_2 toolbarActionBar = new h0_2(toolbarBase, host instanceof Activity ? ((Activity) host).getTitle() : appCompatDelegate.q, appCompatDelegate.m);
                appCompatDelegate.o_3 = toolbarActionBar;
                appCompatDelegate.m.b = toolbarActionBar.d;
                toolbarBase.setBackInvokedCallbackEnabled(true);
            } else {
                appCompatDelegate.m.b = null;
            }
            appCompatDelegate.d();
        }
        this.barController = f();
        this.barController.T();
        if (ResortApp.resortApi.isOpen) {
            this.barController.a0(ResortApp.resortApi.resort.getBoolean("templateLogo") ? ResortApp.getTintedDrawable(R.drawable.logo, ResortApp.resortApi.barTintColor) : ResortApp.instance.getDrawable(R.drawable.logo));
        }
        // Tinted once here and reused whenever the first tab is selected.
        this.gripperDrawable = ResortApp.getTintedDrawable(R.drawable.gripper, ResortApp.resortApi.barTintColor);
        ListView listView = (ListView) findViewById(R.id.tab_list);
        this.tabList = listView;
        listView.setOnItemClickListener(new ItemClickListener(this, 0));
        this.barItems = (JsonArray) ResortApp.resortApi.masterViews.getObject("barItems");
        this.configStore = (JsonArray) ResortApp.resortApi.masterViews.getObject("viewItems");
        ContactHelper.getInstance().setActiveContact(null);
        // Titles and explain texts are resolved from resource names once at creation and stored
        // under new keys.
        Iterator it = this.configStore.items.iterator();
        while (it.hasNext()) {
            ConfigDictionary configDictionary = (ConfigDictionary) it.next();
            configDictionary.setObject(ResortApp.getStringByName(configDictionary.getString("baseTitle")), "fragmentTitle");
            configDictionary.setObject(ResortApp.getStringByName(configDictionary.getString("baseExplainText")), "explainText");
        }
        // Falls back to the resort theme color when no "iconColor" is configured.
        String iconColorValue = ResortApp.resortApi.masterViews.getString("iconColor");
        if (iconColorValue != null) {
            this.iconColor = ConfigUtils.parseColor(iconColorValue);
        } else {
            this.iconColor = ResortApp.resortApi.themeColor;
        }
        BottomNavigationView bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        this.bottomNav = bottomNavigationView;
        bottomNavigationView.setLabelVisibilityMode(1);
        this.bottomNav.setOnItemSelectedListener(new MultiCallback(this, 0));
        Menu menu = this.bottomNav.getMenu();
        menu.clear();
        Iterator it2 = this.barItems.items.iterator();
        // Menu item ids equal barItems indexes, so a selected id doubles as a selectTab position.
        // Three bar items get ids 0, 1 and 2, and "More" gets -1, the menu-list position.
        int size = 0;
        while (it2.hasNext()) {
            ConfigDictionary barItem = (ConfigDictionary) it2.next();
            menu.add(0, size, 0, ResortApp.getStringByName(barItem.getString("baseTitle"))).setIcon(ResortApp.getDrawableResId(barItem.getString("image")));
            size++;
        }
        // Without "More", the menu list is reached through the home button on the first tab.
        if (!ResortApp.resortApi.masterViews.getBoolean("moreFromNavBar")) {
            menu.add(0, -1, 0, "More").setIcon(R.drawable.hamburger);
        }
        this.tabList.setAdapter(new ListAdapter(this, this.configStore));
        // Bar state is set before the first tab is selected, so the toolbar starts in the tab
        // layout.
        updateNavigationState();
        this.bottomNav.setSelectedItemId(0);
        selectTab(0);
        // Tells the backup service the app data changed.
        new BackupManager(ResortApp.appContext).dataChanged();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        ArrayList arrayList = this.fragmentManager.d;
        // The main menu only appears while no page is pushed; otherwise it is left empty.
        if ((arrayList != null ? arrayList.size() : 0) == 0) {
            getMenuInflater().inflate(R.menu.mainmenu, menu);
            if (ResortApp.resortApi.masterViews.getBoolean("emergencyButtonSingle")) {
                menu.removeItem(R.id.menu_preferences);
            } else {
                menu.removeItem(R.id.menu_emergency);
            }
            Menu subMenu = menu.findItem(R.id.menu_info).getSubMenu();
            subMenu.findItem(R.id.about_version).setTitle("Version: " + ResortApp.deviceKey);
            subMenu.findItem(R.id.about_name).setTitle("Name: " + ResortApp.appVersion);
            try {
                // The help entry is only kept when a help page exists for the country
                ResortApp.appContext.getAssets().open("help/" + ResortApp.resortApi.getCountryCode() + ".html").close();
            } catch (IOException unused) {
                // A missing help page for the country throws here, so the entry is dropped.
                menu.findItem(R.id.menu_help).getSubMenu().removeItem(R.id.help_code);
            }
            tintMenuIcons(menu, R.id.menu_emergency);
        }
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Only the home button is handled here; every other item goes to the base class.
        if (itemId != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        // With a page pushed, home goes to the fragment manager instead of the tab logic.
        if (this.barsHidden) {
            this.fragmentManager.v(new c1_2(this.fragmentManager, null, -1, 0), false);
        } else if (ResortApp.resortApi.masterViews.getBoolean("moreFromNavBar") && this.bottomNav.getSelectedItemId() == 0) {
            if (this.fragmentManager.c.f().size() > 0) {
                selectTab(-1);
            } else {
                selectTab(0);
            }
        } else if (ResortApp.resortApi.masterViews.getBoolean("emergencyButton")) {
            showEmergencyDialog();
        }
        return true;
    }
}
