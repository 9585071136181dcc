/*
 * Shows one cached track log as a grouped list with two sections. Section 0 holds action rows,
 * ordered in onCreate by filling rowTypes; section 1 has one row per entry of the log's "logRuns".
 * Tapping an action row opens the log in an external KML viewer, shares it as a KML or GPX
 * attachment, posts it to the leaderboard or starts an activity upload. Alerts appear when sign-in
 * or consent is still needed. The log is looked up by the "logName" argument in onCreate, and
 * later methods expect it to be set.
 */
package com.welriria.apis;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import app.core.AppPreferences;
import app.core.ConfigUtils;
import app.core.DateParser;
import app.core.CloudApi;
import app.core.ResortApp;
import app.core.StravaUploader;
import app.core.TrackLogManager;
import model.DateValue;
import model.DataValue;
import model.JsonArray;
import model.NumberValue;
import model.ConfigDictionary;
import dialog.AlertBuilder;
import dialog.AlertParams;
import app.dispatch.PromptDialogListener;
import geo.SampleBuffer;

import com.welriria.SNOWKING.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class TrackDetailController extends BaseListFragment {

    /**
     * Number of action rows in section 0; while onCreate fills rowTypes it is also the next free
     * slot.
     */
    public int rowCount;
    /**
     * Maps each section 0 row to its action; there are ten slots, and onCreate fills at most five.
     */
    public final int[] rowTypes = new int[10];
    public final StravaReceiver receiver = new StravaReceiver(1);

    public ConfigDictionary log;
    public DateFormat timeFormat;

    @Override
    public final int numberOfSections() {
        return 2;
    }

    @Override
    public final int numberOfRowsInSection(final int section) {
        if (section == 0)
            return this.rowCount;
        else
            return ((JsonArray)this.log.get("logRuns")).items.size();
    }

    @Override
    public final int viewTypeAt(final IndexPath indexPath) {
        // The section doubles as the view type, so holderForType gets 0 for action rows and 1 for
        // run rows.
        return indexPath.section;
    }

    @Override
    public final String titleForHeaderInSection(final int section) {
        if (section != 1)
            return null;
        // Distance-only sites get a plain header. Otherwise the header joins drop and surface
        // distance, with "logDistance" divided by 1000 before formatting, so 2500 is formatted as
        // 2.5.
        if (ResortApp.resortApi.showDistanceOnly)
            return "Distance";
        return "Vertical: " + ConfigUtils.formatElevation(this.log.getFloat("logDrop"), true) + "; Surface: " + ConfigUtils.formatDistance(this.log.getFloat("logDistance") / 1000.0f, true);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.isGrouped = true;
        this.log = TrackLogManager.INSTANCE.getCachedLog(this.args.getString("logName"));
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

        // The filter and receiver are handed to the base-class fields; the filter gains an action
        // only in the debug, non-summer case below.
        IntentFilter iFilter = this.lFilter = new IntentFilter();
        this.lReceiver = receiver;

        // The first three rows are always types 0, 1 and 2, so row 1 is type 1 and row 2 is type
        // 2. Type 3 is added outside summer, and type 4 only outside summer with debug mode on;
        // winter without debug gives rowCount 4.
        this.rowTypes[this.rowCount++] = 0;
        this.rowTypes[this.rowCount++] = 1;
        this.rowTypes[this.rowCount++] = 2;
        if (!ResortApp.resortApi.summer) {
            this.rowTypes[this.rowCount++] = 3;
            if (ResortApp.debugMode) {
                this.rowTypes[this.rowCount++] = 4;
                iFilter.addAction(StravaUploader.stravaErrorAction);
            }
        }
        this.setHasOptionsMenu(true);
    }

    @Override
    public final void onPause() {
        // Posts a null result under this class name each time the screen pauses, ahead of the base
        // pause handling.
        this.getParentFragmentManager().setFragmentResult("TrackDetailController", null);
        super.onPause();
    }

    @Override
    public final void onStart() {
        super.onStart();
        ResortApp.logScreenView("Activity", "Tracks: Detail View");
    }

    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Clears any items already in the menu, leaving this screen with none.
        menu.clear();
    }

    @Override
    public final BaseRowHolder holderForType(int viewType) {
        // Action rows get detail holders and run rows get checkbox holders.
        return viewType == 0 ? new DetailRowHolder(this, 0) : new CheckboxRowHolder(this);
    }

    @Override
    public final void tappedAccessoryAt(final IndexPath indexPath) {
        // The tapped row is ignored; the choice list comes from the stored activity-type
        // dictionary for the current season, and with a null title the dialog uses its "name".
        ConfigDictionary map = (ConfigDictionary) AppPreferences.getStoredXml(ResortApp.resortApi.summer ? "stravaSummerType" : "stravaWinterType");
        final ListDialogFragment dialog = new ListDialogFragment(map, null);
        this.host.presentDialog(dialog, "dialog");
    }

    @Override
    public final void tappedAt(IndexPath indexPath) {
        // Run rows in section 1 have no tap action.
        if (indexPath.section != 0)
            return;

        switch(this.rowTypes[indexPath.row])
        {
            case 0:
                try {
                    // getApplicationInfo throws when the package is absent, which lands in the
                    // catch below; any other exception in this block shows the same warning.
                    this.host.getPackageManager().getApplicationInfo("com.google.earth", 0);

                    Uri uri = ConfigUtils.writeShareFile("ge_file.kml", TrackLogManager.INSTANCE.buildKml(this.log));
                    // A null share uri ends the tap with no message.
                    if (uri != null)
                    {
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.addFlags(1);
                        intent.setDataAndType(uri, "application/vnd.google-earth.kml+xml");
                        intent.putExtra("com.google.earth.EXTRA.tour_feature_id", "my_tracks");

                        this.startActivity(intent);
                        ResortApp.logScreenView("Activity", "Tracks: Google Earth");
                        break;
                    }
                } catch (Exception e) {
                    ResortApp.showWarning("Unable to Display Tracks", "To use this feature you must have Google Earth installed.");
                }
                break;
            case 1:
            case 2:
            {
                // The name is the log date as month abbreviation, day and year plus the literal
                // "-Tracks", then ".kml" for row 1 or ".gpx" for row 2.
                SimpleDateFormat sdf = new SimpleDateFormat("MMM-d-yyy-'Tracks'");
                String filename = sdf.format(((DateValue) this.log.get("logDate")).date) + (indexPath.row == 1 ? ".kml" : ".gpx");
                String contents = null, mime;
                // Testing the row instead of its type works because rows 1 and 2 always hold types
                // 1 and 2.
                if (indexPath.row == 1)
                {
                    mime = "application/vnd.google-earth.kml+xml";
                    contents = TrackLogManager.INSTANCE.buildKml(this.log);
                }
                else
                {
                    mime = "application/gpx+xml";

                    ConfigDictionary log = this.log;
                    JsonArray runs = (JsonArray) log.get("logRuns");
                    SampleBuffer sBuf = new SampleBuffer();
                    // With an empty log dictionary no GPX text is built and contents stays null.
                    if (log.map.size() > 0)
                    {
                        ArrayList points = ((JsonArray)log.get("logPoints")).items;
                        StringBuilder sb = new StringBuilder(ConfigUtils.loadTextAsset("gpx_prefix.txt"));
                        final String xml = ConfigUtils.loadTextAsset("gpx_trackpoint.txt");
                        int trackNum = 0;
                        // Each enabled run becomes one trk element numbered from 0. Disabled runs
                        // are skipped without using a number, so if only the second and fourth
                        // runs are enabled they become tracks 0 and 1.
                        for (Object obj : runs.items)
                        {
                            ConfigDictionary run = (ConfigDictionary)obj;
                            if (!run.getBoolean("trackEnabled"))
                                continue;

                            int startIndex = (int)((NumberValue)run.get("trackStartPoint")).value;
                            int endIndex = (int)((NumberValue)run.get("trackEndPoint")).value;

                            // The point range is inclusive at both ends, and the builder is
                            // presized at 100 characters per point: points 10 to 14 give five
                            // trackpoints and a capacity of 400.
                            StringBuilder bldr = new StringBuilder((endIndex - startIndex) * 100);
                            ConfigDictionary trackLift = (ConfigDictionary) run.get("tracklift");
                            // Runs without a lift dictionary are named "Unknown Lift".
                            String trackName = trackLift != null ? trackLift.getString("name") : "Unknown Lift";
                            bldr.append(String.format("<trk><name>%s</name><number>%d</number><trkseg>\n", trackName, trackNum++));

                            for (int pi = startIndex; pi <= endIndex; ++pi)
                            {
                                // One SampleBuffer is reused, and each decode overwrites the
                                // previous point.
                                sBuf.decode((DataValue) points.get(pi));
                                // The trackpoint template receives five values: y before x, the
                                // elevation, the formatted sample time and the scaled value
                                // divided by 32.
                                bldr.append(String.format(xml, sBuf.position.y, sBuf.position.x, sBuf.elevation, DateParser.format(DateValue.toDate(sBuf.time)), sBuf.scaledValue / 32.0d));
                            }
                            bldr.append("</trkseg></trk>\n");
                            sb.append(bldr);
                        }
                        sb.append("</gpx>");
                        contents = sb.toString();
                    }
                }

                // Both formats leave through the same send intent with their own MIME type; a null
                // uri shows a toast instead.
                final Uri attachment = ConfigUtils.writeShareFile(filename, contents);
                if (attachment != null)
                {
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.addFlags(1);
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, ResortApp.appName + " Log");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, "The attached file contains tracks from " + ResortApp.resortApi.getDisplayName() + ".");
                    intent.setType(mime);
                    intent.putExtra(Intent.EXTRA_STREAM, attachment);
                    this.startActivity(Intent.createChooser(intent, "Tracks from " + ResortApp.appName));
                    ResortApp.logScreenView("Activity", "Tracks: Email");
                }
                else
                    ResortApp.showToast(0, "Unable to Create Attachment");
            }
            break;

            case 3:
            {
                // Signed-in users post at once, with a ResultCallback receiving the outcome;
                // anyone else gets an alert whose buttons depend on ResortApp.useCloud.
                if (CloudApi.getInstance().isSignedIn()) {
                    CloudApi.getInstance().postLeadLog(this.log, true,
                            new ResultCallback(this, 0));
                    break;
                }
                AlertBuilder builder = new AlertBuilder(this.host, (R.style.DialogTheme)).setTitle("Leaderboard Error");
                builder.params.message = "You must be signed in to post data to the Leaderboard. Please sign in then try again.";

                // With useCloud set the alert only offers OK; otherwise it offers Sign In, handled
                // by the profile dialog listener, or Later.
                if (ResortApp.useCloud)
                    builder.setPositiveButton("OK", new PromptDialogListener(28));
                else {
                    builder.setPositiveButton("Sign In", new ProfileDialogListener(this, 0));
                    builder.setNegativeButton("Later", new StravaConsentListener(1));
                }
                this.host.presentAlert(builder.create(), "LeaderAlert", false, false);
            }
            break;

            case 4:
                // The consent alert appears until the consent preference is true; only after that
                // does a tap upload the log directly.
                if (!AppPreferences.getBooleanPref("stravaConsentShown")) {
                    AlertBuilder builder = new AlertBuilder(this.host, (R.style.DialogTheme)).setTitle("Strava");
                    AlertParams params = builder.params;
                    params.message = params.context.getText(ResortApp.resortApi.summer ? R.string.stravaConsentSummer : R.string.stravaConsent);
                    builder.setPositiveButton("OK", new ProfileDialogListener(this, 1));
                    builder.setNegativeButton("Cancel", new StravaConsentListener(0));
                    this.host.presentAlert(builder.create(), "StravaAlert", false, false);
                }
                else
                    StravaUploader.getInstance().postActivity(TrackDetailController.this.log);
                break;
        }
    }
}
