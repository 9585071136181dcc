package com.welriria.apis;

import android.widget.ImageView;
import android.widget.TextView;

import app.core.AccountManager;
import app.core.AppPreferences;
import app.core.ConfigUtils;
import app.core.LeaderManager;
import app.core.ResortApp;
import model.JsonArray;
import model.NumberValue;
import model.ConfigDictionary;
import util.StringUtils;
import com.welriria.SNOWKING.R;

import java.util.GregorianCalendar;

/**
 * Row holder for the default detail layout, shared by several lists. mode decides which controller
 * owner is cast to: 0 ApiClient, 1 GroupListController, 2 GroupMembersController, 3
 * TrackViewController, 4 ContactAdapter, anything else WebListViewController. A mode that does not
 * match the fragment fails with ClassCastException on the first bind.
 */
public final class DetailRowHolder extends BaseRowHolder {
    public final int mode;
    public final BaseListFragment owner;
    public final BaseListFragment parentController;
    public final TextView titleLabel;
    public final TextView detailLabel;
    public final ImageView iconView;
    public final ImageView accessoryView;

    public DetailRowHolder(BaseListFragment baseListFragment, int mode) {
        super(baseListFragment, baseListFragment.vInflater.inflate(R.layout.listrow_default_detail, baseListFragment.recyclerView, false));
        this.mode = mode;
        owner = baseListFragment;
        parentController = baseListFragment;
        this.titleLabel = this.itemView.findViewById(R.id.textLabel);
        this.detailLabel = this.itemView.findViewById(R.id.textDetail);
        this.iconView = this.itemView.findViewById(R.id.cellImage);
        this.accessoryView = this.itemView.findViewById(R.id.cellImageAccessory);
    }

    @Override
    public final void bind(IndexPath indexPath) {
        int i2 = this.mode;
        ImageView imageView = this.iconView;
        TextView textView = this.detailLabel;
        TextView textView2 = this.titleLabel;
        BaseListFragment baseListFragment = owner;
        switch (i2) {
            case 0:
                // rowTypes maps each row to an action. An unknown value returns without touching
                // the views, so a recycled row keeps its old text and icon.
                switch (((TrackDetailController) baseListFragment).rowTypes[indexPath.row]) {
                    case 0:
                        textView2.setText("View in Google Earth");
                        imageView.setImageResource(R.drawable.kmldoc);
                        return;
                    case 1:
                        textView2.setText("Email as KML Document");
                        imageView.setImageResource(R.drawable.kmldoc);
                        return;
                    case 2:
                        textView2.setText("Email as GPX Document");
                        imageView.setImageResource(R.drawable.map);
                        return;
                    case 3:
                        textView2.setText("Post Log to Leaderboard");
                        imageView.setImageResource(R.drawable.leaderboard_small);
                        return;
                    case 4:
                        textView2.setText("Post to Strava as Activity");
                        imageView.setImageResource(R.drawable.strava);
                        // Only the Strava row wires the accessory image to this holder's click
                        // handling.
                        this.accessoryView.setOnClickListener(this);
                        this.accessoryView.setImageDrawable(this.parentController.moreImage);
                        return;
                    default:
                        return;
                }
            case 1:
                GroupListController groupListController = (GroupListController) baseListFragment;
                if (indexPath.section == 0) {
                    // In section 0 every row except shareRow shows the stored leaderboardHideName
                    // setting, and shareRow shows the sign-in status. Other sections bind nothing.
                    if (indexPath.row != groupListController.shareRow) {
                        ConfigDictionary paramMap = (ConfigDictionary) AppPreferences.getStoredXml("leaderboardHideName");
                        textView2.setText(paramMap.getString("name"));
                        ConfigDictionary paramMap2 = (ConfigDictionary) paramMap.getObject("values");
                        NumberValue numberValue = (NumberValue) paramMap.getObject("state");
                        // the stored state, written as text, is the key of its label in "values"
                        int i3 = numberValue.type;
                        String stateKey;
                        if (i3 == 0) {
                            // Worked keys: a long 1 gives "1", a double 1.0 gives "1.0", and a
                            // boolean gives "true" or "false". A double state therefore never
                            // matches a key like "1".
                            stateKey = String.valueOf(numberValue.longValue);
                        } else if (i3 == 1) {
                            stateKey = String.valueOf(numberValue.doubleValue);
                        } else if (i3 == 2) {
                            stateKey = String.valueOf(numberValue.boolValue());
                        } else {
                            // Any other type aborts the bind with an exception.
                            throw new IllegalStateException(StringUtils.concat(i3, "The NSNumber instance has an invalid type: "));
                        }

                        textView.setText(paramMap2.getString(stateKey));
                        return;
                    }
                    textView2.setText("Status");
                    // Status text precedence is signed in first, then an external id without
                    // sign-in, then sharing mode, then the default prompt.
                    if (LeaderManager.getInstance().isSignedIn()) {
                        textView.setText("signed in as \u201c" + AccountManager.getInstance().profile.getString("display_name") + "\u201d");
                        return;
                    } else if (LeaderManager.getInstance().userExternalId != null) {
                        textView.setText("unable to access your data");
                        return;
                    } else if (groupListController.sharingMode) {
                        textView.setText("sign in to manage sharing");
                        return;
                    } else {
                        textView.setText("sign in to post scores");
                        return;
                    }
                }
                return;
            case 2:
                GroupMembersController groupMembersController = (GroupMembersController) baseListFragment;
                ConfigDictionary paramMap3 = (ConfigDictionary) ((JsonArray) groupMembersController.group.getObject("leadGroupMembers")).objectAt(indexPath.row);
                setTappable(false);
                StringBuilder sb = new StringBuilder();
                sb.append(paramMap3.getString("display_name"));
                String str = null;
                // "me" is chosen by comparing the group's id with the member's id. The title is
                // then "<name> (me, manager)", "<name> (me)", "<name> (manager)" or just the name.
                String str2 = groupMembersController.group.getString("id").equals(paramMap3.getString("id")) ? "me" : null;
                if (paramMap3.getBoolean("is_owner")) {
                    str = "manager";
                }
                if (str2 != null || str != null) {
                    sb.append(" (");
                    if (str == null) {
                        sb.append(str2);
                    } else if (str2 == null) {
                        sb.append(str);
                    } else {
                        sb.append(str2 + ", " + str);
                    }
                    sb.append(")");
                }
                textView2.setText(sb.toString());
                // A pending invitation shows "invited" whatever the member's sharing flag.
                if (paramMap3.getString("status").equals("PENDING_USER_ACCEPTANCE")) {
                    textView.setText("invited");
                    return;
                }
                textView.setText(paramMap3.getBoolean("is_sharing_location") ? "sharing" : "active");
                return;
            case 3:
                // Rows are told apart by cellIdentifier; any other identifier leaves the title
                // unchanged.
                String D = TrackViewController.dictionaryForSectionRowOf((TrackViewController) baseListFragment, indexPath).getString("cellIdentifier");
                if (D.equals("leaderboard")) {
                    textView2.setText("Leaderboard");
                    return;
                } else if (D.equals("tips")) {
                    textView2.setText("Important Tips on Tracking");
                    return;
                } else {
                    return;
                }
            case 4:
                ContactAdapter contactAdapter = (ContactAdapter) baseListFragment;
                ConfigDictionary paramMap4 = contactAdapter.contact;
                // visibleRows holds contact field keys in display order. Each key both chooses the
                // label and reads the value.
                String rowKey = (String) contactAdapter.visibleRows.get(indexPath.row);
                if (rowKey.equals("hasPath")) {
                    textView2.setText("Map");
                    // The map row has no detail, and null clears text left over from a recycled
                    // view.
                    textView.setText(null);
                } else if (rowKey.equals("ha_elevation")) {
                    textView2.setText("Elevation");
                    textView.setText(ConfigUtils.formatHeight(paramMap4.getNumber(rowKey), contactAdapter.hasExtras));
                } else if (rowKey.equals("hb_verticalRise")) {
                    textView2.setText("Rise/Fall");
                    textView.setText(ConfigUtils.formatHeight(paramMap4.getNumber(rowKey), contactAdapter.hasExtras));
                } else if (rowKey.equals("hc_miles")) {
                    textView2.setText("Distance");
                    textView.setText(ConfigUtils.formatDistance(paramMap4.getString(rowKey), contactAdapter.hasExtras));
                } else if (rowKey.equals("he_difficulty")) {
                    textView2.setText("Difficulty");
                    textView.setText(paramMap4.getString(rowKey));
                } else if (rowKey.equals("hd_minutes")) {
                    textView2.setText("Duration");
                    String D2 = paramMap4.getString(rowKey);
                    String str3 = "";
                    if (D2 != null) {
                        // The value is a range in minutes: the first number is the lower bound and
                        // an optional second is the upper. Nothing is shown unless the first
                        // number is above 0.
                        float[] m = ConfigUtils.parseRange(D2);
                        if (m.length > 0) {
                            float f = m[0];
                            if (f > 0.0f) {
                                float f2 = m.length > 1 ? m[1] : 0.0f;
                                // minutes are shown as days or hours once they get large
                                if (f > 1440.0f) {
                                    f /= 1440.0f;
                                    f2 /= 1440.0f;
                                    D2 = "days";
                                } else {
                                    if (f >= 60.0f) {
                                        f /= 60.0f;
                                        f2 /= 60.0f;
                                        D2 = "hours";
                                    } else {
                                        D2 = "minutes";
                                    }
                                }
                                // A missing or zero upper bound prints a single number; %.2g keeps
                                // two significant digits.
                                if (f2 > 0.0f) {
                                    str3 = String.format("%.2g-%.2g %s", f, f2, D2);
                                } else {
                                    str3 = String.format("%.2g %s", f, D2);
                                }
                            }
                        }
                    } else {
                        GregorianCalendar calendar = ConfigUtils.calendar;
                    }
                    textView.setText(str3);
                }
                // Only the map row responds to taps.
                setTappable(rowKey.equals("hasPath"));
                return;
            default:
                WebListViewController webListViewController = (WebListViewController) baseListFragment;
                ConfigDictionary paramMap5 = webListViewController.dictionaryForSectionRow(indexPath);
                textView2.setText(paramMap5.getString("name"));
                // Template icons are tinted with the theme colour; others are drawn as named.
                if (WebListViewController.isTemplateIcons(webListViewController)) {
                    imageView.setImageDrawable(ResortApp.getTintedDrawableByName(R.color.themeColor, paramMap5.getString("image")));
                    return;
                } else {
                    imageView.setImageDrawable(ResortApp.getDrawableByName(paramMap5.getString("image")));
                    return;
                }
        }
    }
}
