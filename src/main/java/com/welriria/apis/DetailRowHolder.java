/*
 * Fills one shared row layout with a title, detail, icon and accessory for several list screens.
 * The constructor inflates the layout once and looks up its four views, and bind fills them for
 * each IndexPath. In each mode the row content comes from state held by the owning controller,
 * such as row-type arrays, group members, visible row keys or dictionaries looked up by section
 * and row. Some branches also set whether the row is enabled or wire the accessory view's click.
 */
package com.welriria.apis;

import android.widget.ImageView;
import android.widget.TextView;

import app.core.AccountManager;
import app.core.AppPreferences;
import app.core.ConfigUtils;
import app.core.CloudApi;
import app.core.ResortApp;
import model.JsonArray;
import model.NumberValue;
import model.ConfigDictionary;
import util.StringUtils;
import com.welriria.SNOWKING.R;

/**
 * Row holder for the default detail layout, shared by several lists. mode decides which controller
 * owner is cast to: 0 TrackDetailController, 1 GroupListController, 2 GroupMembersController, 3
 * TrackViewController, 4 ContactAdapter, anything else WebListViewController. A mode that does not
 * match the fragment fails with ClassCastException on the first bind.
 */
public final class DetailRowHolder extends BaseRowHolder {
    /**
     * Fixed at construction, so every row this holder binds uses the same branch of bind.
     */
    public final int mode;
    public final BaseListFragment owner;
    /**
     * Refers to the same controller as owner; it is used here only to reach moreImage.
     */
    public final BaseListFragment parentController;
    public final TextView titleLabel;
    public final TextView detailLabel;
    public final ImageView iconView;
    public final ImageView accessoryView;

    public DetailRowHolder(BaseListFragment controller, int mode) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        super(controller, controller.vInflater.inflate(R.layout.listrow_default_detail, controller.recyclerView, false));
        this.mode = mode;
        owner = controller;
        parentController = controller;
        this.titleLabel = this.itemView.findViewById(R.id.textLabel);
        this.detailLabel = this.itemView.findViewById(R.id.textDetail);
        this.iconView = this.itemView.findViewById(R.id.cellImage);
        this.accessoryView = this.itemView.findViewById(R.id.cellImageAccessory);
    }

    @Override
    public final void bind(IndexPath indexPath) {
        ImageView iconImage = this.iconView;
        TextView detailView = this.detailLabel;
        TextView titleView = this.titleLabel;
        BaseListFragment controller = owner;
        switch (mode) {
            case 0:
                // rowTypes maps each row to an action type, and unknown types leave the row
                // unchanged.
                switch (((TrackDetailController) controller).rowTypes[indexPath.row]) {
                    case 0:
                        titleView.setText("View in Google Earth");
                        iconImage.setImageResource(R.drawable.kmldoc);
                        return;
                    case 1:
                        titleView.setText("Email as KML Document");
                        iconImage.setImageResource(R.drawable.kmldoc);
                        return;
                    case 2:
                        titleView.setText("Email as GPX Document");
                        iconImage.setImageResource(R.drawable.map);
                        return;
                    case 3:
                        titleView.setText("Post Log to Leaderboard");
                        iconImage.setImageResource(R.drawable.leaderboard_small);
                        return;
                    case 4:
                        titleView.setText("Post to Strava as Activity");
                        iconImage.setImageResource(R.drawable.strava);
                        // Only the Strava row gets an accessory, with this holder as its click
                        // listener and the controller's moreImage as its icon.
                        this.accessoryView.setOnClickListener(this);
                        this.accessoryView.setImageDrawable(this.parentController.moreImage);
                        return;
                    default:
                        return;
                }
            case 1:
                GroupListController groupListController = (GroupListController) controller;
                // Only section 0 is filled here. In that section the shareRow shows sign-in status
                // and every other row shows the stored leaderboardHideName setting.
                if (indexPath.section == 0) {
                    if (indexPath.row != groupListController.shareRow) {
                        ConfigDictionary hideNameSetting = (ConfigDictionary) AppPreferences.getStoredXml("leaderboardHideName");
                        titleView.setText(hideNameSetting.getString("name"));
                        ConfigDictionary labels = (ConfigDictionary) hideNameSetting.get("values");
                        NumberValue numberValue = (NumberValue) hideNameSetting.get("state");
                        // the stored state, written as text, is the key of its label in "values"
                        int stateType = numberValue.type;
                        String stateKey;
                        // For example, a state of type 0 with longValue 1 gives the key "1", and
                        // the detail shows labels.getString("1"). Types other than 0 to 2 throw
                        // IllegalStateException.
                        if (stateType == 0) {
                            stateKey = String.valueOf(numberValue.longValue);
                        } else if (stateType == 1) {
                            stateKey = String.valueOf(numberValue.value);
                        } else if (stateType == 2) {
                            stateKey = String.valueOf(numberValue.boolValue());
                        } else {
                            throw new IllegalStateException(StringUtils.concat(stateType, "The NSNumber instance has an invalid type: "));
                        }

                        detailView.setText(labels.getString(stateKey));
                        return;
                    }
                    titleView.setText("Status");
                    // Checks run in order: a signed-in user first, then an external id without
                    // sign-in, and only then sharingMode picks the sign-in prompt.
                    if (CloudApi.getInstance().isSignedIn()) {
                        detailView.setText("signed in as \u201c" + AccountManager.getInstance().profile.getString("display_name") + "\u201d");
                        return;
                    } else if (CloudApi.getInstance().userExternalId != null) {
                        detailView.setText("unable to access your data");
                        return;
                    } else if (groupListController.sharingMode) {
                        detailView.setText("sign in to manage sharing");
                        return;
                    } else {
                        detailView.setText("sign in to post scores");
                        return;
                    }
                }
                return;
            case 2:
                GroupMembersController groupMembersController = (GroupMembersController) controller;
                ConfigDictionary member = (ConfigDictionary) ((JsonArray) groupMembersController.group.get("leadGroupMembers")).get(indexPath.row);
                // Member rows are never enabled.
                setItemEnabled(false);
                StringBuilder sb = new StringBuilder();
                sb.append(member.getString("display_name"));
                String managerTag = null;
                // A member counts as "me" when their "id" equals the group's own "id".
                String meTag = groupMembersController.group.getString("id").equals(member.getString("id")) ? "me" : null;
                if (member.getBoolean("is_owner")) {
                    managerTag = "manager";
                }
                // An owner who is also the current user shows as the display name followed by "
                // (me, manager)". A user who is only one of the two gets just that tag.
                if (meTag != null || managerTag != null) {
                    sb.append(" (");
                    if (managerTag == null) {
                        sb.append(meTag);
                    } else if (meTag == null) {
                        sb.append(managerTag);
                    } else {
                        sb.append(meTag + ", " + managerTag);
                    }
                    sb.append(")");
                }
                titleView.setText(sb.toString());
                // A pending invite shows "invited", whatever the sharing flag says.
                if (member.getString("status").equals("PENDING_USER_ACCEPTANCE")) {
                    detailView.setText("invited");
                    return;
                }
                detailView.setText(member.getBoolean("is_sharing_location") ? "sharing" : "active");
                return;
            case 3:
                // Identifiers other than "leaderboard" and "tips" leave the title as it was.
                String cellIdentifier = TrackViewController.getDictionaryForSectionRow((TrackViewController) controller, indexPath).getString("cellIdentifier");
                if (cellIdentifier.equals("leaderboard")) {
                    titleView.setText("Leaderboard");
                    return;
                } else if (cellIdentifier.equals("tips")) {
                    titleView.setText("Important Tips on Tracking");
                    return;
                } else {
                    return;
                }
            case 4:
                ContactAdapter contactAdapter = (ContactAdapter) controller;
                ConfigDictionary contact = contactAdapter.contact;
                String rowKey = (String) contactAdapter.visibleRows.get(indexPath.row);
                if (rowKey.equals("hasPath")) {
                    titleView.setText("Map");
                    // Clears the detail so the Map row shows only its title.
                    detailView.setText(null);
                } else if (rowKey.equals("ha_elevation")) {
                    titleView.setText("Elevation");
                    detailView.setText(ConfigUtils.formatHeight(contact.getFloat(rowKey), contactAdapter.hasExtras));
                } else if (rowKey.equals("hb_verticalRise")) {
                    titleView.setText("Rise/Fall");
                    detailView.setText(ConfigUtils.formatHeight(contact.getFloat(rowKey), contactAdapter.hasExtras));
                } else if (rowKey.equals("hc_miles")) {
                    titleView.setText("Distance");
                    detailView.setText(ConfigUtils.formatDistance(contact.getString(rowKey), contactAdapter.hasExtras));
                } else if (rowKey.equals("he_difficulty")) {
                    titleView.setText("Difficulty");
                    detailView.setText(contact.getString(rowKey));
                } else if (rowKey.equals("hd_minutes")) {
                    titleView.setText("Duration");
                    String text = contact.getString(rowKey);
                    // The detail stays empty when the text is null, parses to no values, or starts
                    // at 0 or below.
                    String duration = "";
                    if (text != null) {
                        float[] range = ConfigUtils.parseRange(text);
                        if (range.length > 0) {
                            float low = range[0];
                            if (low > 0.0f) {
                                float high = range.length > 1 ? range[1] : 0.0f;
                                // minutes are shown as days or hours once they get large
                                if (low > 1440.0f) {
                                    low /= 1440.0f;
                                    high /= 1440.0f;
                                    text = "days";
                                } else {
                                    if (low >= 60.0f) {
                                        low /= 60.0f;
                                        high /= 60.0f;
                                        text = "hours";
                                    } else {
                                        text = "minutes";
                                    }
                                }
                                if (high > 0.0f) {
                                    // %.2g keeps two significant digits. For example, if
                                    // parseRange gives [90, 120], that becomes 1.5 and 2.0 hours
                                    // and shows "1.5-2.0 hours". A lone 150 shows "2.5 hours".
                                    duration = String.format("%.2g-%.2g %s", low, high, text);
                                } else {
                                    duration = String.format("%.2g %s", low, text);
                                }
                            }
                        }
                    }
                    detailView.setText(duration);
                }
                // Only the Map row is enabled. Rows with keys not handled above keep their
                // previous text and are disabled.
                setItemEnabled(rowKey.equals("hasPath"));
                return;
            default:
                WebListViewController webListViewController = (WebListViewController) controller;
                ConfigDictionary item = webListViewController.dictionaryForSectionRow(indexPath);
                titleView.setText(item.getString("name"));
                // Template icons are tinted with themeColor, and other icons are loaded by name
                // unchanged.
                if (WebListViewController.isTemplateIcons(webListViewController)) {
                    iconImage.setImageDrawable(ResortApp.getTintedDrawableByName(R.color.themeColor, item.getString("image")));
                    return;
                } else {
                    iconImage.setImageDrawable(ResortApp.getDrawableByName(item.getString("image")));
                    return;
                }
        }
    }
}
