/*
 * Builds the track-logging screen as a sectioned list whose layout comes from a parameter
 * dictionary loaded in onCreate, with its "sections" array fixing the order of sections. Each
 * section's identifier decides where its rows come from: the day logs of TrackLogManager, one of
 * the two CloudApi caches, or the section's own static "rows" array. viewTypeAt and
 * headerTypeForSection turn positions into type codes, and holderForType and headerForType turn
 * those codes into holders. Tap handlers record the chosen day log in activeDictionary before
 * opening detail, map or delete screens. The static accessors let helper classes built with this
 * fragment reach its private state.
 */
package com.welriria.apis;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;

import model.ConfigDictionary;
import model.JsonArray;
import app.core.AppPreferences;
import app.core.ConfigUtils;
import app.core.CloudApi;
import app.core.LocationTracker;
import app.core.ResortApp;
import app.core.TrackLogManager;
import app.notify.NotificationHelper;
import app.dispatch.BaseMainActivity;
import util.StringUtils;
import dialog.AlertBuilder;
import dialog.AlertParams;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import com.welriria.SNOWKING.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.EnumMap;

/**
 * The overrides below answer the list base class's questions about sections, rows, cell types and
 * taps, and almost every one starts by fetching the section's config dictionary by position, so
 * onCreate must have set sections before any of them run.
 */
public class TrackViewController extends BaseListFragment
{
    /* section identifiers */
    private static final String kTrackSectionGeneral = "track_general";
    /**
     * These are the values of each section's "identifier" key, compared with equals; a section
     * whose identifier matches none of them falls to the default branches: static rows, cell type
     * 99 and the default header type.
     */
    private static final String kTrackSectionSignIn = "track_signin";
    private static final String kTrackSectionLogs = "track_logs";
    private static final String kTrackSectionLeaderboard = "track_leaderboard";
    private static final String kTrackSectionMilestones = "track_milestones";
    private static final String kTrackSectionCampaigns = "track_campaigns";

    /* cell identifiers */
    private static final String kTrackRowTrack = "track";
    /**
     * Matched against a general-section row's "cellIdentifier": "track" gives a switch row,
     * "decoration" an image, TrackTodayCell and TrackSummaryCell their own cells, and anything
     * else an info row; "leaderboard" and "tips" matter only when tapped.
     */
    private static final String kTrackRowLeaderboard = "LeaderboardCell";
    private static final String kTrackRowDecoration = "decoration";
    private static final String kTrackRowToday = "TrackTodayCell";
    private static final String kTrackRowSummary = "TrackSummaryCell";
    private static final String kTrackRowAchievement = "AchievementCell";
    private static final String kTrackRowFiller = "FillerCell";
    private static final String kTrackRowLeader = "leaderboard";
    private static final String kTrackRowTips = "tips";

    /**
     * Keys read from each section dictionary; "header" holds a nested dictionary whose "title"
     * becomes the section title.
     */
    private static final String kTrackSectionHeader = "header";
    private static final String kTrackSectionSubtitle = "subtitle";
    private static final String kTrackSectionRows = "rows";
    private static final String kTrackSectionSelectable = "selectable";
    private static final String kTrackSectionCollapsible = "collapsible";
    private static final String kTrackSectionClass = "class";
    private static final String kTrackSectionTitle = "title";
    private static final String kTrackSectionIdentifier = "identifier";

    /**
     * Key in each static row dictionary naming the kind of row, read both when typing a row and
     * when handling a tap on it.
     */
    private static final String kCellIdentifier = "cellIdentifier";

    /* button identifiers */
    private static final String kButton2d = "2d";
    /**
     * Button ids that the row holders pass to tappedButtonAt.
     */
    private static final String kButton3d = "3d";
    private static final String kButtonToday = "today";

    /* table cell types:  positive values map to cell type identifiers (kTrackRowXXX) */
    private static final int TC_INFO = 0;
    /**
     * View-type codes returned by viewTypeAt and switched on in holderForType; they are all
     * non-negative, so they stay apart from the negative header codes.
     */
    private static final int TC_SWITCH = 1;
    private static final int TC_TRACK_SEASON = 2;
    private static final int TC_TRACKDETAIL = 3;
    private static final int TC_IMAGE = 4;
    private static final int TC_TODAY = 5;
    private static final int TC_SUMMARY = 6;
    private static final int TC_ACHIEVEMENT = 7;
    private static final int TC_FILLER = 8;
    private static final int TC_SUBHEAD = 9;

    /* table headers:  negative values map to section identifiers (kTrackSectionXXX) */
    private static final int TH_TRACK = -49;
    /**
     * Header-type codes returned by headerTypeForSection and switched on in headerForType; any
     * other header value makes headerForType return null.
     */
    private static final int TH_ACHIEVEMENT = -50;
    private static final int TH_SIGNIN = -48;

    /* structures holding the parsed track controller */
    private ConfigDictionary trackDictionary;
    /**
     * Day log picked by the last tap, set in removeItemAt, tappedAccessoryAt and tappedButtonAt
     * and readable from outside through getActiveDictionary; it keeps its old value when a tap
     * does not select a log.
     */
    private ConfigDictionary activeDictionary;
    /**
     * The config's "sections" array; a section index in the list is a position in this array.
     */
    private JsonArray sections;

    /* application state flags */
    private boolean has2Dmap;
    /**
     * has2Dmap is set once in onCreate; modernMode comes from the config and decides whether the
     * log section has a leading season row, whether the options menu appears and whether cloud
     * refreshes run.
     */
    private boolean modernMode;

    /**
     * The fragment loads its own configuration in onCreate, so the instance returned here carries
     * no arguments.
     */
    public static TrackViewController newInstance(final ConfigDictionary config) {
        return new TrackViewController();
    }

    /**
     * Static accessors give classes that hold only a reference to this fragment read access to its
     * private fields and helper methods.
     */
    public static ConfigDictionary getActiveDictionary(TrackViewController vc) {
        return vc.activeDictionary;
    }

    public static boolean getHas2Dmap(TrackViewController vc) {
        return vc.has2Dmap;
    }

    public static boolean isModernMode(TrackViewController vc) {
        return vc.modernMode;
    }

    public static ConfigDictionary getDictionaryForSection(TrackViewController vc, int section) {
        return vc.dictionaryForSection(section);
    }

    public static ConfigDictionary getDictionaryForSectionRow(TrackViewController vc, IndexPath indexPath) {
        return vc.dictionaryForSectionRow(indexPath);
    }

    /**
     * Returns false after showing the notification prompt, and true when notifications are allowed
     * or the prompt is still snoozed.
     */
    public static boolean checkNotificationsOnSwitch(TrackViewController vc, SwitchCompat view) {
        return vc.notificationsOKOnSwitch(view);
    }

    public static int getSectionFor(TrackViewController vc, String section) {
        return vc.sectionFor(section);
    }

    //------------------------------------------------------------
    @Override
    public void onStart() {
        super.onStart();
        // The storage mode is chosen from the pref_useCloud preference only when none has been set
        // yet; the screen view is then logged on every start.
        if ( ResortApp.storageMode == null )
            ResortApp.switchStorage(AppPreferences.getNumericStringPrefIntValue("pref_useCloud"));
        ResortApp.logScreenView("Activity", "Tracks");
    }

    //------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call the options-menu callbacks below are not invoked for this fragment.
        setHasOptionsMenu(true);

        /* load the appropriate parameters                              */
        ConfigDictionary params = null;
        // In summer the summer parameters are tried first; if they fail to load, params stays null
        // and the ordinary file chosen by ResortApp.visible is loaded instead.
        if ( ResortApp.resortApi.summer ) {
            params = (ConfigDictionary) ConfigUtils.loadParameters(null, "TrackParameters_summer");
        }

        if (params == null)
            params = (ConfigDictionary)ConfigUtils.loadParameters(null, ResortApp.visible ? "TrackParametersNew" : "TrackParameters");

        /* load all config from the dictionary */
        trackDictionary = params;
        // If both loads return null this dereference throws, so one of the parameter files must
        // load.
        sections = params.getArray("sections");
        modernMode = trackDictionary.getBoolean("modernMode");

        //  populate local filter & receiver
        lFilter = new IntentFilter(SettingsFragment.SETTINGS_CHANGED_ACTION);
        // lFilter and lReceiver are inherited fields; the filter gathers the settings, logging,
        // log-update and leaderboard broadcast actions for the receiver below.
        lFilter.addAction(LocationTracker.LOGGING_CHANGED_ACTION);
        lFilter.addAction(TrackLogManager.LOGS_UPDATED_ACTION);
        lFilter.addAction(CloudApi.ACTION_LEADER_CAMPAIGNS_UPDATED);
        lFilter.addAction(CloudApi.ACTION_LEADER_CAMPAIGN_IMAGE_LOADED);
    	lFilter.addAction(CloudApi.ACTION_LEAD_USER_UPDATED);
        // The receiver field's initializer ran when the object was constructed, before onCreate,
        // so it is already non-null here.
        lReceiver = receiver;

        /* listen for results from the choice list and track detail controllers */
        getParentFragmentManager().setFragmentResultListener("ChoiceListController", this, resultListener);
        // Both result keys go to the same listener; passing this fragment as the lifecycle owner
        // ties delivery to its lifecycle.
        getParentFragmentManager().setFragmentResultListener("TrackDetailController", this, resultListener);

        /* scan the resort's maps for any 2D maps: there might be none  */
        final JsonArray maps = ResortApp.resortApi.getMaps();
        // The scan stops at the first map dictionary holding "gridXOrigin"; with no maps, or none
        // holding that key, has2Dmap stays false. Each item must be a ConfigDictionary or the cast
        // throws.
        for ( Object item : maps.items ) {
            if ( ((ConfigDictionary) item).map.containsKey("gridXOrigin") ) {
                has2Dmap = true;
                break;
            }
        }

        // Only modern mode enables refreshing, so startRefresh is reached only in that mode.
        if (modernMode) refreshEnabled(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resuming asks for a refresh with false, while startRefresh passes true.
        if (modernMode) CloudApi.getInstance().refreshMilestonesAndCampaigns(false);
    }

    @Override
    public void startRefresh() {
        if (modernMode) CloudApi.getInstance().refreshMilestonesAndCampaigns(true);
        // endRefresh runs at once, without waiting for the cloud request; new milestone and
        // campaign data arrives through the CloudApi broadcasts in the filter built in onCreate.
        endRefresh();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // The menu is cleared first, so classic mode ends up with no items at all.
        menu.clear();
        if (modernMode) {
            inflater.inflate(R.menu.track, menu);

            // Each season year becomes one submenu item whose id is its index ii and whose title
            // is the value stored under the key "ii"; for values {"0": A, "1": B} the items get
            // ids 0 and 1, and the one equal to the seasonYear preference is checked.
            final Menu yearMenu = menu.findItem(R.id.menu_trackYear).getSubMenu();
            final ConfigDictionary values = (ConfigDictionary) TrackLogManager.SEASON_YEAR_PARAMETERS.get("values");
            for (int ii = 0; ii < values.map.size(); ++ii) {
                MenuItem item = yearMenu.add(R.id.trackYearList, ii, Menu.NONE, values.getString(String.format("%d", ii)));
                if (ii == AppPreferences.getIntWithDefault("seasonYear")) item.setChecked(true);
            }
            // An exclusive checkable group keeps a single year checked at a time.
            yearMenu.setGroupCheckable(R.id.trackYearList, true, true);

            host.tintMenuIcons(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        final int id = item.getItemId();
        final int groupId = item.getGroupId();

        // The tips item opens the same tips page as tapping the tips row.
        if (id == R.id.menu_trackTips) {
            host.showDialogWithBackStack(controllerForTips(), "trackingTips");
            return true;
        }

        // Year items are recognized by their group; the item id is the season index, which is
        // stored in the preference and in the parameters' "state" before the day logs are reloaded
        // for that year.
        if (groupId == R.id.trackYearList) {
            AppPreferences.putInt(id, "seasonYear");
            TrackLogManager.SEASON_YEAR_PARAMETERS.putInt(id, "state");
            item.setChecked(true);
            TrackLogManager.INSTANCE.loadDayLogs();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Both listener objects are built during construction with this fragment, before onCreate
     * registers them.
     */
    private final FragmentResultListener resultListener = new ResultListener(this, 3);
    private final BroadcastReceiver receiver = new ControllerBroadcastReceiver(this, 2);

    //-------------------------------------------------
    @Override
    public int numberOfSections() {
        // One section for each entry of the config's sections array, including sections that end
        // up with zero rows.
        return sections.items.size();
    }

    @Override
    public int headerTypeForSection(int sectionIndex) {
        // Only sections with a "header" value can get a header type; any other section keeps this
        // default.
        int headerType = -103;
        final ConfigDictionary section = dictionaryForSection(sectionIndex);

        if ( (ConfigDictionary) section.get(kTrackSectionHeader) != null ) {
            final String type = section.getString(kTrackSectionIdentifier);
            if ( kTrackSectionLogs.equals(type) ) {
                if (modernMode) {
                    // In modern mode the logs header appears only when day logs exist; classic
                    // mode always returns -102, which headerForType does not handle.
                    headerType = TrackLogManager.INSTANCE.getDayLogs().items.size() > 0 ? TH_TRACK : -103;
                } else {
                    headerType = -102;
                }
            } else if ( kTrackSectionSignIn .equals(type) ) {
                headerType = TH_SIGNIN;
            } else if ( kTrackSectionLeaderboard.equals(type) ) {
                headerType = TH_ACHIEVEMENT;
            } else if ( kTrackSectionCampaigns.equals(type)) {
                // Each achievement header depends on the same cache its rows come from in
                // numberOfRowsInSection, so the header shows only when its section has rows.
                headerType = CloudApi.getInstance().milestoneCache.items.size() > 0 ? TH_ACHIEVEMENT : -103;
            } else if ( kTrackSectionMilestones.equals(type)) {
                headerType = CloudApi.getInstance().campaignCache.items.size() > 0 ? TH_ACHIEVEMENT : -103;
            }
        }
        return headerType;
    }

    @Override
    public String titleForHeaderInSection(int section) {
        // Returns the nested header's title, or null when the section has no "header" key.
        ConfigDictionary d = dictionaryForSection(section);
        if ( d.map.containsKey(kTrackSectionHeader) ) {
            ConfigDictionary header = d.getDictionary(kTrackSectionHeader);
            return header.getString(kTrackSectionTitle);
        }
        return null;
    }

    @Override
    public int numberOfRowsInSection(int section) {
        int count = 0;
        final ConfigDictionary sectionParameters = dictionaryForSection(section);

        // A collapsible section has no rows unless its flag in the inherited collapsibleSections
        // array, indexed by section position, is set.
        if ( sectionParameters.getBoolean(kTrackSectionCollapsible) &&
                !collapsibleSections[section] ) {
            return 0;
        }

        final String secId = sectionParameters.getString(kTrackSectionIdentifier);
        // The identifier must be present, since equals is called on it; for example, with three
        // day logs the logs section has 3 rows in modern mode and 4 in classic mode, where row 0
        // is the season row.
        if ( secId.equals(kTrackSectionLogs) ) {
            if (modernMode) {
                count = TrackLogManager.INSTANCE.getDayLogs().items.size();
            } else {
                count = TrackLogManager.INSTANCE.getDayLogs().items.size() + 1;
            }
        } else if ( secId.equals(kTrackSectionCampaigns) ) {
            count = CloudApi.getInstance().milestoneCache.items.size();
        } else if ( secId.equals(kTrackSectionMilestones) ) {
            count = CloudApi.getInstance().campaignCache.items.size();
        } else {
            // Any other section shows one row for each entry of its static "rows" array.
            count = sectionParameters.getArray(kTrackSectionRows).items.size();
        }
        return count;
    }

    //-------------------------------------------------
    @Override
    public int viewTypeAt(IndexPath indexPath) {
        // Sections with no match keep 99, which holderForType sends to its default
        // SectionRowHolder.
        int cellType = 99;
        final ConfigDictionary sectionParameters = dictionaryForSection(indexPath.section);
        final String secId = sectionParameters.getString(kTrackSectionIdentifier);

        // General rows are typed by their cellIdentifier; unknown identifiers become info rows.
        if ( secId.equals(kTrackSectionGeneral) ) {
            final ConfigDictionary rowParameters = (ConfigDictionary)sectionParameters.getArray(kTrackSectionRows).get(indexPath.row);
            final String type = rowParameters.getString(kCellIdentifier);
            if ( type.equals(kTrackRowToday) ) {
                cellType = TC_TODAY;
            } else if ( type.equals(kTrackRowSummary) ) {
                cellType = TC_SUMMARY;
            } else if ( type.equals(kTrackRowDecoration) ) {
                cellType = TC_IMAGE;
            } else if ( type.equals(kTrackRowTrack) ) {
                cellType = TC_SWITCH;
            } else {
                cellType = TC_INFO;
            }
        } else if ( secId.equals(kTrackSectionLeaderboard) ) {
            cellType = TC_FILLER;
        } else if ( secId.equals(kTrackSectionLogs) ) {
            // Only the classic layout has the season row at position 0; every other log row is a
            // track detail row.
            cellType = (!modernMode && indexPath.row == 0) ? TC_TRACK_SEASON : TC_TRACKDETAIL;
        } else if ( secId.equals(kTrackSectionCampaigns) ) {
            // Campaign rows are read from milestoneCache at the same index used for the row count,
            // and an entry holding "subgroup" is drawn as a subhead.
            final ConfigDictionary campaign = (ConfigDictionary) CloudApi.getInstance().milestoneCache.get(indexPath.row);
            if (campaign.map.containsKey("subgroup")) {
                cellType = TC_SUBHEAD;
            } else {
                cellType = TC_ACHIEVEMENT;
            }
        } else if ( secId.equals(kTrackSectionMilestones) ) {
            cellType = TC_ACHIEVEMENT;
        }
        return cellType;
    }

    //-----------------------------------------
    @Override
    public boolean canEditItemAt(IndexPath indexPath) {
        // Log rows can be edited only when the section has more than one row: classic mode with
        // one log has 2 rows, so its season row and log row can both be deleted, while modern mode
        // with one log has 1 row and none.
        final ConfigDictionary sectionParameters = dictionaryForSection(indexPath.section);
        final String secId = sectionParameters.getString(kTrackSectionIdentifier);
        if ( secId.equals(kTrackSectionLogs) ) {
            return numberOfRowsInSection(indexPath.section) > 1;
        }
        return false;
    }
    //-----------------------------------------
    @Override
    public void removeItemAt(IndexPath indexPath) {
        final ConfigDictionary sectionParameters = dictionaryForSection(indexPath.section);
        final String secId = sectionParameters.getString(kTrackSectionIdentifier);
        if ( secId.equals(kTrackSectionLogs) ) {
            String msg;
            // Classic row 0 stands for the whole season, and activeDictionary is left unchanged in
            // that case; any other row is mapped to its day log, shifted by one in classic mode.
            if (modernMode || indexPath.row > 0) {
                final int index = modernMode ? indexPath.row : indexPath.row - 1;
                activeDictionary = (ConfigDictionary) TrackLogManager.INSTANCE.getDayLogs().get(index);
                msg = "Really delete tracks for " + TrackLogManager.dayLabel(activeDictionary) + "?";

            } else {
                msg = "Really delete all tracks for " + TrackLogManager.currentSeasonLabel() + "?";
            }

            // Nothing is deleted here; both buttons get a DeleteConfirmListener for the same index
            // path, and the work is left to those listeners.
            final AlertBuilder alertBuilder = new AlertBuilder(
                    host, R.style.DialogTheme);
            final AlertBuilder titledBuilder = alertBuilder.setTitle(msg);
            final AlertParams params = titledBuilder.params;
            params.message = "You cannot restore deleted tracks.";
            params.iconId = R.drawable.ic_dialog_alert;
            titledBuilder.setPositiveButton("Delete",
                    new DeleteConfirmListener(this, indexPath, 1));
            titledBuilder.setNegativeButton("Cancel",
                    new DeleteConfirmListener(this, indexPath, 0));
            host.showAlertDialog(alertBuilder.create(), "DeleteTracksAlert", false, false);
        }
    }

    //-----------------------------------------
    @Override
    public BaseRowHolder holderForType(int viewType) {
        // Builds a fresh holder for each view type; unknown codes such as 99 get a
        // SectionRowHolder.
        BaseRowHolder holder = null;
        switch (viewType) {
            case TC_IMAGE:
                holder = new TrackBannerHolder(this, 0);
                break;
            case TC_INFO:
                holder = new DetailRowHolder(this, 3);
                break;
            case TC_SWITCH:
                holder = new TrackSwitchListener(this);
                break;
            case TC_TRACKDETAIL:
                holder = new SectionRowHolder(this);
                break;
            case TC_TRACK_SEASON:
                holder = new TicketCell(this, 2);
                break;
            case TC_TODAY:
                holder = new TrackRowHolder(this);
                break;
            case TC_SUMMARY:
                holder = new TrackSummaryHolder(this);
                break;
            case TC_ACHIEVEMENT:
                holder = new AchievementViewHolder(this);
                break;
            case TC_FILLER:
                // The filler layout is inflated against the recycler view for its layout
                // parameters but not attached, because attachToRoot is false.
                holder = new EmptyViewHolder(this, vInflater.inflate(R.layout.listrow_filler, recyclerView, false));
                break;
            case TC_SUBHEAD:
                holder = new SectionHeaderViewHolder(this);
                break;
            default:
                holder = new SectionRowHolder(this);
                break;
        }
        return holder;
    }

    //------------------------------------------------------------
    @Override
    public @Nullable BaseRowHolder headerForType(int type) {
        // Returns null for header codes not listed here, including the default and -102 values
        // from headerTypeForSection.
        BaseRowHolder holder = null;
        switch (type) {
            case TH_TRACK:
                holder = new SectionHeaderHolder(this, 1);
                break;
            case TH_ACHIEVEMENT:
                holder = new SectionHeaderHolder(this, 0);
                break;
            case TH_SIGNIN:
                holder = new SignInHeaderViewHolder(this);
                break;
        }
        return holder;
    }

    //-------------------------------------------------
    @Override
    public void tappedAt(IndexPath indexPath) {
        // Only leaderboard and tips rows, the classic season row and achievement rows react to a
        // tap; log details open from the row accessory instead.
        final ConfigDictionary sectionParameters = dictionaryForSection(indexPath.section);
        final String secId = sectionParameters.getString(kTrackSectionIdentifier);

        if ( secId.equals(kTrackSectionGeneral) ) {
            final ConfigDictionary rowParameters = (ConfigDictionary)sectionParameters.getArray(kTrackSectionRows).get(indexPath.row);
            final String rowId = rowParameters.getString(kCellIdentifier);
            if ( rowId.equals(kTrackRowLeader) ) {
                host.showFragmentWithTitle(new LeaderboardFragment(), "Leaderboard");
            } else if ( rowId.equals(kTrackRowTips) ) {
                host.showDialogWithBackStack(controllerForTips(), "trackingTips");
            }
        } else if ( secId.equals(kTrackSectionLogs) ) {
            // The season dialog is built on the same SEASON_YEAR_PARAMETERS used by the year menu
            // in modern mode.
            if ( !modernMode && indexPath.row == 0) {
                final ListDialogFragment dlg = new ListDialogFragment(
                        TrackLogManager.SEASON_YEAR_PARAMETERS, getString(R.string.season));
                host.showDialogFragment(dlg, "dialog");
            }
        } else if ( secId.equals(kTrackSectionMilestones) || secId.equals(kTrackSectionCampaigns)) {
            showPopupForAchievement(indexPath);
        }
    }

    //------------------------------------------------------------
    @Override
    public void tappedHeaderAt(int section) {
        // Only the leaderboard section's header responds to taps.
        final ConfigDictionary sectionParameters = dictionaryForSection(section);
        final String secId = sectionParameters.getString(kTrackSectionIdentifier);
        if ( secId.equals(kTrackSectionLeaderboard) ) {
            host.showFragmentWithTitle(new LeaderboardFragment(), "Leaderboard");
        }
    }

    //----------------------------------------
    @Override
    public void tappedAccessoryAt(IndexPath indexPath) {
        // logForSectionRow returns null when there are no day logs, and then nothing opens;
        // otherwise the log's logDate gives the file name passed to the detail screen.
        activeDictionary = logForSectionRow(indexPath);
        if (activeDictionary != null) {
            final String logName = TrackLogManager.fileNameFor(activeDictionary.getDate("logDate"));
            final BaseListFragment fragment = new TrackDetailController();
            fragment.args.putString("logName", logName);
            String title = TrackLogManager.dayLabel(activeDictionary);
            host.showFragmentWithTitle(fragment, title);
        }
    }

    //-------------------------------------------------------------
    @Override
    public void tappedButtonAt(IndexPath indexPath, String id) {
        // The 3d and 2d buttons act on the row's log; the today button replaces it with today's
        // log.
        activeDictionary = logForSectionRow(indexPath);
        if ( kButton3d.equals(id) ) {
            final String logName = TrackLogManager.fileNameFor(activeDictionary.getDate("logDate"));
            //  copy the bundled glTF model files out of the assets once
            if ( !Track3DMapFragment.assetsCopied ) {
                // The model files are taken from the asset folder gltf/<baseName>, where baseName
                // comes from the first entry of the resort's glTFMaps parameter.
                final String baseName = ((ConfigDictionary) ((JsonArray) ResortApp.resortApi.parameters.get("glTFMaps")).get(0)).getString("baseName");
                Track3DMapFragment.modelDir = new File(ResortApp.dataDir.getPath(), "glTF");
                ConfigUtils.prepareDirectory("glTF");
                // The bundled files are copied over those of an earlier run, into a directory made when missing.
                if ( Track3DMapFragment.modelDir.isDirectory() || Track3DMapFragment.modelDir.mkdir() ) {
                    final String assetDir = "gltf/" + baseName;
                    final File targetDir = Track3DMapFragment.modelDir;
                    final AssetManager assets = ResortApp.appContext.getAssets();
                    try {
                        // Each listed asset is copied in 1 KB chunks; an exception stops the rest
                        // of the copy and is only printed, and assetsCopied is still set below, so
                        // this method does not try again while the flag stays set.
                        for ( String fileName : assets.list(assetDir) ) {
                            // A separator is added only when the asset directory path lacks a
                            // trailing slash.
                            InputStream in = assets.open(assetDir + (assetDir.endsWith("/") ? "" : "/") + fileName);
                            OutputStream out = new BufferedOutputStream(new FileOutputStream(new File(targetDir, fileName)));
                            byte[] buffer = new byte[1024];
                            while (true) {
                                // read returns -1 at the end of the stream, which ends this file's
                                // copy.
                                int read = in.read(buffer);
                                if (read == -1) {
                                    break;
                                }
                                out.write(buffer, 0, read);
                            }
                            out.flush();
                            out.close();
                            in.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Track3DMapFragment.assetsCopied = true;
            }
            // The 3D view receives the log's file name and a rotatable flag in a new arguments
            // bundle.
            final Fragment fragment = new Track3DMapFragment();
            fragment.setArguments(new Bundle());
            fragment.getArguments().putBoolean("rotatable", true);
            fragment.getArguments().putString("logName", logName);
            host.showFragmentWithTitle(fragment, TrackLogManager.trackTitle(activeDictionary));
        } else if ( kButton2d.equals(id) ) {
            host.showFragmentWithTitle(MapScrollViewController.newInstance(activeDictionary, 3),
                                       TrackLogManager.trackTitle(activeDictionary));
        } else if ( kButtonToday.equals(id) ) {
            activeDictionary = TrackLogManager.INSTANCE.getTodayLog();
            if ( activeDictionary != null) {
                // Today's log opens its detail screen; with no log the warning depends on whether
                // bit value 4 of the tracker's trackingMode is set.
                final String logName = TrackLogManager.fileNameFor(activeDictionary.getDate("logDate"));
                final BaseListFragment fragment = new TrackDetailController();
                fragment.args.putString("logName", logName);
                host.showFragmentWithTitle(fragment, TrackLogManager.trackTitle(activeDictionary));
            } else if ( 0 != (LocationTracker.getInstance().trackingMode & 4) ) {
                ResortApp.showWarning("No Details Are Available", "No runs have been completed today.");
            } else {
                ResortApp.showWarning("No Details Are Available", "You must turn tracking on to record your runs.");
            }
        }
    }

    //---------------------------------------------------------------
    // helpers
    //---------------------------------------------------------------

    //---------------------------------------------------------------
    private WebViewController controllerForTips() {
        /* pick the help page matching the resort's features              */
        String htmlName = ResortApp.resortApi.summer ? "Logging_summer" : "Logging_lb";
        if ( ResortApp.arSupported ) {
            htmlName = htmlName.concat("_3d");
        }
        if ( ResortApp.debugMode ) {
            htmlName = StringUtils.concat(htmlName, "_strava");
        }

        final String url = "file:///android_asset/help/" + htmlName + ".html";

        return WebViewController.newInstance(url, "Tracking Tips");
    }

    //---------------------------------------------------------------
    @Nullable
    private ConfigDictionary dictionaryForSection(int section) {
        // Returns the section dictionary at that position of the sections array.
        return sections.getDictionary(section);
    }

    //---------------------------------------------------------------
    @Nullable
    public ConfigDictionary logForSectionRow(IndexPath indexPath) {
        // Returns null only when there are no day logs; in classic mode the season row shifts the
        // mapping by one, so row 3 maps to day log 2.
        JsonArray jsonArray = TrackLogManager.INSTANCE.getDayLogs();
        if (jsonArray.items.size() > 0) {
            int index = modernMode ? indexPath.row : indexPath.row - 1;
            return (ConfigDictionary) jsonArray.get(index);
        }
        return null;
    }

    //---------------------------------------------------------------
    private @Nullable ConfigDictionary  dictionaryForSectionRow(@NonNull IndexPath indexPath) {
        // Reads the row dictionary from the section's static rows array, so it fits only sections
        // that have one.
        return ((ConfigDictionary)(
                dictionaryForSection(indexPath.section).getArray(kTrackSectionRows)
                        .get(indexPath.row)));
    }

    //---------------------------------------------------------------
    private int sectionFor(String section) {
        // Linear search by identifier, giving the first matching position or -1; for sections
        // ordered general, logs, the identifier "track_logs" gives 1.
        int found = -1;
        int count = 0;
        for ( Object item : sections.items ) {
            final ConfigDictionary sectionParameters = (ConfigDictionary)item;
            if ( sectionParameters.getString(kTrackSectionIdentifier).equals(section) ) {
                found = count;
                break;
            }
            ++count;
        }
        return found;
    }

    //----------------------------------------------------------------------
    private boolean notificationsOKOnSwitch(final SwitchCompat view) {
        // Notifications count as blocked when they are off for the whole app or the ".tracking"
        // channel exists with importance NONE; a missing channel counts as allowed.
        final NotificationChannel channel = NotificationHelper.getChannelManager().getNotificationChannel(".tracking");
        if (!NotificationHelper.getChannelManager().areNotificationsEnabled()
                || (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE)) {
            //  they're off or disabled!
            Date showPrompt = AppPreferences.getDate("showTrackingNotifications");
            // The prompt shows only when no snooze date is stored or the stored date has passed.
            if ( showPrompt == null || showPrompt.before(new Date()) ) {
                //  show alert
                final AlertBuilder alertBuilder = new AlertBuilder(
                        host, R.style.DialogTheme);
                alertBuilder.params.iconId = R.drawable.ic_dialog_alert;
                final AlertBuilder titledBuilder = alertBuilder.setTitle("Tracking Notifications");
                final AlertParams params = titledBuilder.params;
                params.message = "To be notified if tracking stops when the app is in the background, allow " +
                        "it to show notifications (recommended).";
                params.iconId = R.mipmap.ic_launcher;
                // The Configure button's listener gets this fragment, and the Not Now listener
                // gets the switch that was toggled.
                titledBuilder.setPositiveButton("Configure\u2026",
                        new AlertClickListener(this, 2));
                titledBuilder.setNegativeButton("Not Now",
                        new AlertClickListener(view, 5));
                host.showAlertDialog(alertBuilder.create(), "TrackNoteAlert", false, true);
                //  don't prompt again until the wait has passed
                long nowMS = System.currentTimeMillis();
                // The next prompt is snoozed until twice ResortApp.dayMillis after now, and false
                // is returned so the caller learns that a prompt was shown.
                showPrompt = new Date(ResortApp.dayMillis * 2L + nowMS);
                AppPreferences.putDate("showTrackingNotifications", showPrompt);
                return false;
            }
        }
        return true;
    }

    //------------------------------------------------------------
    private void showPopupForAchievement(IndexPath indexPath) {
        // a campaign's subgroup row is a subhead, not an achievement: it has no popup
        if (viewTypeAt(indexPath) != TC_ACHIEVEMENT) return;
        // Milestone rows read campaignCache and campaign rows read milestoneCache, matching
        // numberOfRowsInSection so the row index points into the same list.
        final JsonArray challenges = dictionaryForSection(indexPath.section).getString(kTrackSectionIdentifier).equals(kTrackSectionMilestones)
                ? CloudApi.getInstance().campaignCache
                : CloudApi.getInstance().milestoneCache;
        final ConfigDictionary achievement = challenges.getDictionary(indexPath.row);

        final LayoutInflater inflater = host.getLayoutInflater();
        Bitmap qrBitmap = null;
        // Inflated with no parent, because the layout is handed to the host's popup rather than
        // placed in this list.
        final View layout = inflater.inflate(R.layout.popup_achievement, null);

        //  expand elements in the layout
        TextView title = layout.findViewById(R.id.title);
        TextView description = layout.findViewById(R.id.description);
        ImageView image = layout.findViewById(R.id.image);
        ImageView qr = layout.findViewById(R.id.qrcode);

        //  fill out values
        title.setText(achievement.getInt("subtype") == 3
                ? "Milestone Achieved!"
                : "Challenge Completed!");
        // The popup text comes from the achievement's own description field.
        description.setText(achievement.getString("description"));
        // The badge is copied from the tapped row's holder, so the row must currently be bound to
        // an AchievementViewHolder.
        image.setImageDrawable(((AchievementViewHolder)viewForSectionRow(indexPath)).badgeImage.getDrawable());
        if ( achievement.getBoolean("rewardAllowed") ) {
            //  render the QR code; it stays empty if encoding fails
            try {
                // The code is drawn size pixels square, for example 560 at density 2.0, with a
                // one-module margin; set modules become opaque black pixels and the rest white.
                int size = (int) (ResortApp.density * 280.0);
                EnumMap<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
                hints.put(EncodeHintType.MARGIN, Integer.valueOf(1));
                BitMatrix matrix = new QRCodeWriter().encode("a test string", BarcodeFormat.QR_CODE, size, size, hints);
                qrBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
                for (int x = 0; x < size; x++) {
                    for (int y = 0; y < size; y++) {
                        qrBitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                    }
                }
            } catch (Exception ignored) {
            }
            qr.setImageBitmap(qrBitmap);
        } else {
            // Achievements without a reward show no code at all.
            qr.setVisibility(View.GONE);
        }

        // The popup is shown through the host activity with the filled-in layout.
        host.showEmergencyPopup(layout, 0);
    }

}
