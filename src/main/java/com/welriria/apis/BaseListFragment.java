/*
 * Base class for sectioned RecyclerView list screens. Subclasses supply section and row counts,
 * row holders and tap handling, and this class builds the view, adapter, dividers and swipe
 * handling around them. onCreate stores the host activity, the arguments and the layout id.
 * onCreateView inflates that layout, optionally wires pull-to-refresh and a background, attaches a
 * SwipeHelper through an ItemTouchHelper, then calls resetAdapter. Flags such as refreshEnabled
 * and backgroundImageName are read only in onCreateView, so setters and configureFromDictionary
 * must run before the view is created. Later data changes go through dataUpdated, reloadSection
 * and the row helpers, which map an IndexPath to an adapter position.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.core.ResortApp;
import model.ConfigDictionary;
import app.dispatch.BaseMainActivity;
import app.swipe.SwipeHelper;
import widgets.ChildScrollUpCallback;

import com.welriria.SNOWKING.R;

import java.util.ArrayList;

public abstract class BaseListFragment extends androidx.fragment.app.Fragment implements View.OnClickListener {

    /**
     * Lets subclasses and holders register this fragment as a click listener; onClick below does
     * nothing unless a subclass overrides it.
     */
    protected final View.OnClickListener listener = this;

    protected boolean isGrouped = false;
    protected boolean showFirstHeader = false;
    protected boolean showSeparator = true;
    protected boolean prefersOpaqueCells;
    protected boolean collapsible;

    protected Bundle args;

    protected BaseMainActivity host;

    protected LayoutInflater vInflater;
    protected RecyclerView recyclerView;
    protected int resID;
    private long lastClickTime;
    protected IntentFilter lFilter;
    public BroadcastReceiver lReceiver;
    protected SectionedListAdapter rootAdapter;
    protected Drawable moreImage;
    protected SwipeRefreshLayout refreshView;

    /**
     * Holds one flag per section. resetAdapter reallocates it at numberOfSections() length, which
     * drops any earlier values.
     */
    protected boolean collapsibleSections[];

    protected int defaultTintColor;
    private boolean tableHeaderEnabled = false;
    private boolean headersEnabled = true;
    private boolean footersEnabled = false;
    private boolean refreshEnabled = false;

    public static final String kPlistKey = "propertyList";
    public static final String kBackgroundImage = "backgroundImage";

    private String backgroundImageName;
    private String headerText;
    private String headerImage;
    private int backgroundResourceID;
    private SwipeHelper swipeHelper;

    /**
     * Negative view-type codes for header, footer and table-header rows; headerTypeForSection
     * returns AUTOMATICHEADER unless overridden, while viewTypeAt defaults to 0 for rows.
     */
    protected static final int USERBASEHEADER = -50;
    protected static final int AUTOMATICHEADER = -101;
    protected static final int DEFAULTSECTIONHEADER = -102;
    protected static final int EMPTYSECTIONHEADER = -103;
    protected static final int SECTIONFOOTER = -104;
    protected static final int EMPTYSECTIONFOOTER = -105;
    protected static final int TABLEHEADER = -106;

    public abstract int
    numberOfSections();

    public abstract int
    numberOfRowsInSection(int section);

    public abstract void
    tappedAt(IndexPath path);

    public abstract BaseRowHolder
    holderForType(int type);

    /**
     * Installs an empty Bundle at construction so args is never null before onCreate, which reads
     * it back. ResortApp.instance must already exist, because the tint colour is read here.
     */
    public BaseListFragment() {
        defaultTintColor = ResortApp.instance.getColor(R.color.themeColor);
        setArguments(new Bundle());
        args = getArguments();
    }

    /**
     * Public static accessors let other classes read and write this fragment's private header,
     * footer, swipe and click-time state.
     */
    public static boolean isFootersEnabled(BaseListFragment fragment) {
        return fragment.footersEnabled;
    }

    public static String getHeaderImage(BaseListFragment fragment) {
        return fragment.headerImage;
    }

    public static String getHeaderText(BaseListFragment fragment) {
        return fragment.headerText;
    }

    public static boolean isHeadersEnabled(BaseListFragment fragment) {
        return fragment.headersEnabled;
    }

    public static long getLastClickTime(BaseListFragment fragment) {
        return fragment.lastClickTime;
    }

    public static SwipeHelper getSwipeHelper(BaseListFragment fragment) {
        return fragment.swipeHelper;
    }

    public static boolean isTableHeaderEnabled(BaseListFragment fragment) {
        return fragment.tableHeaderEnabled;
    }

    public static void setLastClickTime(BaseListFragment fragment, long lastClickTime) {
        fragment.lastClickTime = lastClickTime;
    }

    // ------ default creation & configuration
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // The hosting activity must be a BaseMainActivity, or this cast throws ClassCastException.
        host = (BaseMainActivity) getActivity();
        args = getArguments();
        moreImage = ResortApp.instance.getDrawable(R.drawable.more);
        // This is the default layout. A subclass can replace resID after calling super.onCreate,
        // because onCreateView inflates whatever resID holds at that point.
        resID = R.layout.fragview_recycle;
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        host.getClass();
        // Empties the menu, so the fragment shows no option items unless a subclass adds them
        // after calling super.
        menu.clear();
    }

    @Override
    public void onViewStateRestored(Bundle savedState) {
        super.onViewStateRestored(savedState);
        // Registers only when a subclass has set lReceiver; lFilter must be set along with it. The
        // matching unregister is in onDestroyView.
        if (lReceiver != null) {
            ResortApp.localBroadcaster.registerReceiver(lReceiver, lFilter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {

        View v = inflater.inflate(resID, container, false);

        // Runs only when refreshEnabled(true) was called before the view is created. The layout
        // must then contain R.id.swipe, or findViewById returns null and the next calls throw.
        if (refreshEnabled) {
            SwipeRefreshLayout layout = (SwipeRefreshLayout) v.findViewById(R.id.swipe);
            refreshView = layout;
            layout.setProgressViewOffset(false, 0, 180);
            refreshView.setEnabled(true);
            refreshView.setOnRefreshListener(new ResultListener(this, 2));
            refreshView.setOnChildScrollUpCallback(new ChildScrollUpCallback(6));
        }

        recyclerView = (RecyclerView) v.findViewById(R.id.recycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(host));
        // A background image makes the list transparent so the image shows through. Without one, a
        // collapsible list gets the theme colour and asks for opaque cells.
        if (backgroundImageName != null) {
            ImageView background = (ImageView) v.findViewById(R.id.tableBackground);
            background.setImageDrawable(ResortApp.getDrawableByName(backgroundImageName));
            recyclerView.setBackgroundColor(Color.TRANSPARENT);
        }
        else if (collapsible) {
            recyclerView.setBackgroundColor(ResortApp.instance.getColor(R.color.themeColor));
            prefersOpaqueCells = true;
        }

        vInflater = inflater;

        // The divider is added only when showSeparator is still true at view creation.
        if (showSeparator) {
            recyclerView.addItemDecoration(new ListDividerDecoration(host));
        }

        // ---- Configure the swipe touch handler
        SwipeHelper helper = new SwipeHelper(this, host);
        // Kept so that getSwipeHelper can hand the helper to other classes.
        swipeHelper = helper;
        RecyclerView rv = recyclerView;
        helper.listFragment = this;
        helper.recyclerView = rv;
        helper.recyclerView.setOnTouchListener(helper.touchListener);
        ItemTouchHelper touchHelper = new ItemTouchHelper(helper);
        rv = helper.recyclerView;
        // Attaching is skipped when the helper is already on this list. Otherwise it is first
        // detached from the list it was on.
        // The swipe velocity thresholds come from dimension resources, and the slop from
        // the device configuration, so they scale with the screen.
        touchHelper.attachToRecyclerView(rv);

        // Must come after recyclerView is assigned, because resetAdapter sets the adapter on it.
        resetAdapter();
        return v;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Requires onCreateView to have set recyclerView. A fresh SectionedListAdapter is built from
     * the subclass's current counts, and all collapse flags are cleared.
     */
    public void resetAdapter() {
        collapsibleSections = new boolean[numberOfSections()];
        rootAdapter = new SectionedListAdapter(this);
        recyclerView.setAdapter(rootAdapter);
    }

    @Override
    public void onDestroyView() {
        // Unregisters only when lReceiver is set, mirroring the registration in
        // onViewStateRestored.
        if (lReceiver != null) {
            ResortApp.localBroadcaster.unregisterReceiver(lReceiver);
        }
        super.onDestroyView();
    }

    /**
     * A null config leaves every setting unchanged. Otherwise backgroundImageName is overwritten
     * and may become null. The table header is turned on only when a headerView key is present,
     * and headerText and headerImage may still be null.
     */
    public void
    configureFromDictionary(ConfigDictionary config) {
        if (config != null) {
            backgroundImageName = config.getString(kBackgroundImage);
            if (config.getString("headerView") != null) {
                tableHeaderEnabled = true;
                headerText = config.getString("headerText");
                headerImage = config.getString("headerImage");
            }
        }
    }

    /**
     * Walks the adapter layout to find where a section starts, then swaps its old items for the
     * new ones. Example: leadingOffset 1, sectionHeaderSpace 1, sectionFooterSpace 0, rowCounts
     * {3,2}, section 1. Position starts at 2, becomes 6 after section 0, then 5 after the step
     * back. Three items (2 rows plus 1) are removed at 5, and numberOfRowsInSection(1)+1 items are
     * inserted there. A negative section does nothing.
     */
    public void reloadSection(int section) {
        if (section >= 0) {
            SectionedListAdapter adapter = rootAdapter;
            int position = adapter.leadingOffset + adapter.sectionHeaderSpace;
            int i = 0;
            while (true) {
                Integer[] counts = adapter.rowCounts;
                if (i >= counts.length) {
                    // Reached when section is past the last entry of rowCounts.
                    throw new ArrayIndexOutOfBoundsException(position);
                }
                int n = counts[i];
                if (i == section) {
                    // Steps back one place before the section's first row, so the range also
                    // covers the item in front of it, which is the header when sectionHeaderSpace
                    // is 1.
                    position--;
                    // totalCount is lowered before notifyItemRangeRemoved, so the adapter reports
                    // the shortened count when the removal is processed.
                    rootAdapter.totalCount -= (rootAdapter.rowCounts[section] + 1);
                    rootAdapter.notifyItemRangeRemoved(position, rootAdapter.rowCounts[section] + 1);
                    // Counts are recomputed from the subclass before the insert is announced, so
                    // the inserted range matches the adapter's new totals.
                    rootAdapter.recomputeCounts();
                    rootAdapter.notifyItemRangeInserted(position, numberOfRowsInSection(section) + 1);
                    return;
                }
                // Skips past this section's rows, its footer space and the next section's header
                // space.
                position += n + adapter.sectionFooterSpace + adapter.sectionHeaderSpace;
                ++i;
            }
        }
    }

    public void
    reloadRowAtPosition(int position) {
        // Passing a null payload asks for a full rebind of that one item.
        rootAdapter.notifyItemRangeChanged(position, 1, null);
    }

    public void
    reloadRow(IndexPath path) {
        int position = rootAdapter.positionOf(path);
        rootAdapter.notifyItemRangeChanged(position, 1, null);
    }

    public void
    cancelDelete(IndexPath path) {
        // Rebinds the row at path, so its view is redrawn from its bound data instead of staying
        // in a removed state.
        int position = rootAdapter.positionOf(path);
        rootAdapter.notifyItemRangeChanged(position, 1, null);
    }

    public void scrollToSectionRow(IndexPath path) {
        int position = rootAdapter.positionOf(path);
        recyclerView.scrollToPosition(position);
    }

    public boolean canEditItem(RecyclerView.ViewHolder holder) {
        IndexPath currentItem = ((BaseRowHolder) holder).currentItem();
        // Rows with no index path or a negative row are never editable. Other rows defer to
        // canEditItemAt, which returns false unless overridden.
        return currentItem != null && currentItem.row >= 0 && canEditItemAt(currentItem);
    }

    public void removeItemAt(IndexPath path) {
    }

    public boolean canEditItemAt(IndexPath path) {
        return false;
    }

    public BaseRowHolder viewForSectionRow(IndexPath path) {
        int position = rootAdapter.positionOf(path);
        // Returns null when the row has no laid-out holder, for example when it is scrolled off
        // screen.
        return (BaseRowHolder) recyclerView.findViewHolderForAdapterPosition(position);
    }

    public BaseRowHolder
    headerForType(int type) {
        return null;
    }

    public int
    headerTypeForSection(int i) {
        return AUTOMATICHEADER;
    }

    public int
    viewTypeAt(IndexPath path) {
        return 0;
    }

    public void
    tappedAccessoryAt(IndexPath path) {
    }

    public void
    tappedButtonAt(IndexPath path, String key) {
    }

    public void
    tappedHeaderAt(int section) {
    }

    public String
    titleForFooterInSection(int section) {
        return null;
    }

    public String
    titleForHeaderInSection(int section) {
        return null;
    }

    public void headersEnabled(boolean headersEnabled) {
        this.headersEnabled = headersEnabled;
    }

    public void footersEnabled(boolean footersEnabled) {
        this.footersEnabled = footersEnabled;
    }

    public void tableHeaderEnabled(boolean headerViewEnabled) {
        tableHeaderEnabled = headerViewEnabled;
    }

    public void startRefresh() {
    }

    public void refreshEnabled(boolean refreshViewEnabled) {
        refreshEnabled = refreshViewEnabled;
    }

    public void dataUpdated() {
        // Counts are recomputed before notifyDataSetChanged, so the rebind uses the subclass's
        // current data.
        rootAdapter.recomputeCounts();
        rootAdapter.notifyDataSetChanged();
        ResortApp.showSpinner(null);
    }

    public void endRefresh() {
        // Safe to call when refresh was never enabled, because refreshView then stays null.
        if (refreshView != null) {
            refreshView.setRefreshing(false);
        }
    }
}
