/*
 * Routes broadcast intents to one screen. The type passed at construction picks both the fragment
 * class the target is cast to and the intent actions it reacts to. The matching branch then calls
 * that screen's refresh methods, such as a full dataUpdated, a single reloadRow or a menu rebuild.
 * Many branches read a "noteIndex" extra as a small code and a "noteTag" extra as the IndexPath of
 * the row to redraw. Type and target are fixed for the receiver's life, so if the branch's cast
 * does not fit the target, the first broadcast throws ClassCastException.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.core.AccountManager;
import app.core.ConditionsManager;
import app.core.ContactHelper;
import app.core.EventsManager;
import app.core.CloudApi;
import app.core.LiftStatus;
import app.core.LocationTracker;
import app.core.PushManager;
import app.core.ResortApp;
import app.core.TrackLogManager;
import app.core.TrailStatus;
import app.core.WebcamRepository;
import model.JsonArray;
import tickets.Ticket;

public final class ControllerBroadcastReceiver extends BroadcastReceiver {
    /**
     * Selects the switch branch; values 0 through 16 each have a case, and any other value falls
     * to the trail-list default.
     */
    public final int type;
    /**
     * The screen to refresh; its runtime class must match the cast in the branch chosen by type.
     */
    public final Fragment target;

    public ControllerBroadcastReceiver(final Fragment target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        switch (this.type)
        {
            case 1:
                // On the map screen, trail or lift data redraws the map. Foreground and background
                // actions resume or suspend group following, member status changes refresh the
                // following state, and group list changes rebuild the options menu.
                MapScrollViewController mapController = (MapScrollViewController)this.target;
                if (TrailStatus.trailsUpdatedAction.equals(intent.getAction()) || LiftStatus.liftsUpdatedAction.equals(intent.getAction()))
                    mapController.dataUpdated();
                else if (".appToForeground".equals(intent.getAction()))
                    MapScrollViewController.resumeFollowingFor(mapController);
                else if (".appToBackground".equals(intent.getAction()))
                    MapScrollViewController.suspendFollowingFor(mapController);
                else if (CloudApi.ACTION_GROUP_MEMBER_STATUS_CHANGED.equals(intent.getAction()))
                    mapController.updateFollowingState();
                else if (CloudApi.ACTION_LEADER_GROUPS_UPDATED.equals(intent.getAction()))
                    mapController.host.invalidateOptionsMenu();
                break;

            case 2:
                // On the track screen, a change to the logging state or to the stored logs both
                // cause a full reload.
                TrackViewController trackController = (TrackViewController) this.target;
                if (LocationTracker.LOGGING_CHANGED_ACTION.equals(intent.getAction()) || TrackLogManager.LOGS_UPDATED_ACTION.equals(intent.getAction()))
                    trackController.dataUpdated();
                else if (CloudApi.ACTION_LEAD_USER_UPDATED.equals(intent.getAction())) {
                    // A user update redraws the page in both modes (the sign-in header); milestones and
                    // campaigns refresh only in modern mode.
                    if (TrackViewController.isModernMode(trackController)) {
                        CloudApi.getInstance().refreshMilestonesAndCampaigns(true);
                    }
                    trackController.dataUpdated();
                }
                else if (CloudApi.ACTION_LEADER_CAMPAIGNS_UPDATED.equals(intent.getAction())) {
                    // The extra is read as a Serializable and unboxed, so this branch expects it
                    // to be present; code 3 picks the milestones section and any other code picks
                    // the campaigns section.
                    int noteIndex = (Integer) intent.getSerializableExtra("noteIndex");
                    if (noteIndex == 3)
                        trackController.reloadSection(TrackViewController.getSectionFor(trackController, "track_milestones"));
                    else
                        trackController.reloadSection(TrackViewController.getSectionFor(trackController, "track_campaigns"));
                }
                else if (CloudApi.ACTION_LEADER_CAMPAIGN_IMAGE_LOADED.equals(intent.getAction())) {
                    // A campaign image reloads only the row named by the tag; a missing tag leaves
                    // the list unchanged.
                    IndexPath index = (IndexPath)intent.getSerializableExtra("noteTag");
                    if (index != null)
                        trackController.reloadRow(index);
                } else {
                    // Any other action reaching the track screen rebuilds the menu as well as the
                    // list.
                    trackController.host.invalidateOptionsMenu();
                    trackController.dataUpdated();
                }
                break;
            case 3:
                CamViewController camController = (CamViewController) this.target;
                if (WebcamRepository.camsUpdatedAction.equals(intent.getAction()))
                    camController.dataUpdated();
                else if (".networkOn".equals(intent.getAction()))
                    camController.updateViews();
                else if (WebcamRepository.camUpdatedAction.equals(intent.getAction())) {
                    // A missing extra reads as 0, which passes the mask test below and targets
                    // IndexPath(0, 0).
                    int index = intent.getIntExtra("noteIndex", 0);
                    // A row is reloaded only when both bits of 0x300 are clear: index 0x005 masks
                    // to 0 and reloads, while 0x105 masks to 0x100 and is skipped.
                    if ((index & 0x300) == 0)
                        camController.reloadRow(new IndexPath(index, 0));
                }
                break;
            case 4:
                ConditionsViewController conditionsController = (ConditionsViewController) this.target;
                // A forecast update refreshes one row; every other action reaching the conditions
                // screen reloads it fully.
                if (ConditionsManager.forecastUpdatedAction.equals(intent.getAction())) {
                    // With no index the default -1 skips the update. The row is also skipped when
                    // the controller reports a negative forecast section.
                    int noteIndex = intent.getIntExtra("noteIndex", -1);
                    if (noteIndex >= 0) {
                        int section = ConditionsViewController.getForecastSectionIndex(conditionsController);
                        if (section >= 0)
                            conditionsController.reloadRow(new IndexPath(section, noteIndex));
                    }
                } else
                    conditionsController.dataUpdated();
                break;
            case 5:
                // On the contact detail adapter the action is not checked; only code 1 with a row
                // tag triggers a reload.
                if (intent.getIntExtra("noteIndex", -1) == 1) {
                    IndexPath index = (IndexPath)intent.getSerializableExtra("noteTag");
                    if (index != null)
                        ((ContactDetailAdapter)this.target).reloadRow(index);
                }
                break;
            case 6:
                ContactViewController contactController = (ContactViewController) this.target;
                String action = intent.getAction();
                if (ContactHelper.contactsLoadedAction.equals(action))
                {
                    // Contacts are regrouped using the master dictionary's "tags" list and the
                    // controller's required keys.
                    JsonArray sections = ContactHelper.getInstance().groupContacts((JsonArray) ContactViewController.getMasterDictionary(contactController).get("tags"), ContactViewController.getRequiredKeys(contactController));
                    // A null grouping leaves the existing "contactGroups" unchanged.
                    // The table reads the array it took at creation, so the new groups replace that
                    // array's items.
                    if (sections != null) {
                        JsonArray shown = (JsonArray) ContactViewController.getMasterDictionary(contactController).get("contactGroups");
                        shown.items.clear();
                        shown.items.addAll(sections.items);
                        contactController.dataUpdated();
                    }
                }
                else if (ContactHelper.contactImageLoadedAction.equals(action)) {
                    // Only image code 0 leads to a row reload in this list.
                    if (intent.getIntExtra("noteIndex", -1) == 0) {
                        IndexPath index = (IndexPath)intent.getSerializableExtra("noteTag");
                        if (index != null)
                            contactController.reloadRow(index);
                    }
                }
                break;
            case 7:
                // As in the contact detail branch, the action is not checked, and only code 1 with
                // a tag reloads a row of the event adapter.
                if (intent.getIntExtra("noteIndex", -1) == 1) {
                    IndexPath index = (IndexPath)intent.getSerializableExtra("noteTag");
                    if (index != null)
                        ((EventAdapter)this.target).reloadRow(index);
                }
                break;
            case 8:
                // On the event list, new events reload it fully, while an image load with code 0
                // reloads just the tagged row.
                EventViewController eventController = (EventViewController) this.target;
                if (EventsManager.eventsUpdatedAction.equals(intent.getAction()))
                    eventController.dataUpdated();
                else if (EventsManager.eventImageLoadedAction.equals(intent.getAction())) {
                    if (intent.getIntExtra("noteIndex", -1) == 0) {
                        IndexPath index = (IndexPath)intent.getSerializableExtra("noteTag");
                        if (index != null)
                            eventController.reloadRow(index);
                    }
                }
                break;
            case 9:
                HomeViewController homeController = (HomeViewController) this.target;
                String noticeAction = intent.getAction();
                // A tile message update rebuilds the home views from the main view; a popup
                // message update only refreshes the popup notice.
                if (".tileMessageUpdated".equals(noticeAction))
                    homeController.setViews(HomeViewController.getMainView(homeController));
                else if (".popupMessageUpdated".equals(noticeAction))
                    HomeViewController.refreshPopupNotice(homeController);
                break;
            case 10:
                SettingsFragment settings = (SettingsFragment) this.target;
                // Every broadcast reaching the settings screen refreshes its account summary,
                // whatever the action.
                settings.updateAccountSummary();
                break;
            case 12:
                GroupMembersController groupMembers = (GroupMembersController) this.target;
                String membersAction = intent.getAction();
                // On the group members screen only the members-updated action matters; it reloads
                // the list and then ends the refresh state.
                if (CloudApi.ACTION_LEADER_GROUP_MEMBERS_UPDATED.equals(membersAction)) {
                    groupMembers.dataUpdated();
                    groupMembers.endRefresh();
                }
                break;
            case 11:
                GroupListController groupList = (GroupListController) this.target;
                String groupsAction = intent.getAction();
                // Any of these six group, member, auth or user actions reloads the group list and
                // ends its refresh; a cloud error instead shows the Exception carried in the tag.
                if (CloudApi.ACTION_LEADER_GROUPS_UPDATED.equals(groupsAction) ||
                        AccountManager.fireAuthChangedAction.equals(groupsAction) ||
                        CloudApi.ACTION_LEADER_GROUP_MEMBERS_UPDATED.equals(groupsAction) ||
                        CloudApi.ACTION_GROUP_MEMBER_STATUS_CHANGED.equals(groupsAction) ||
                        CloudApi.ACTION_LEAD_USER_UPDATED.equals(groupsAction) ||
                        CloudApi.ACTION_LEADER_USER_INFO_UPDATED.equals(groupsAction))
                {
                    groupList.dataUpdated();
                    groupList.endRefresh();
                }
                else if (CloudApi.ACTION_LEADER_ERROR.equals(intent.getAction())) {
                    ResortApp.showError((Exception) intent.getSerializableExtra("noteTag"));
                }
                break;
            case 13:
                LiftsViewController liftsController = (LiftsViewController) this.target;
                if (LiftStatus.liftsUpdatedAction.equals(intent.getAction())) {
                    liftsController.dataUpdated();
                    liftsController.buildTitle();
                }
                break;
            case 14:
                ProfileDialogFragment profileDialog = (ProfileDialogFragment) this.target;
                if (AccountManager.passwordResetAction.equals(intent.getAction()))
                    profileDialog.updateForDisplayMode();
                break;
            case 0:
                LeaderboardFragment leaderboard = (LeaderboardFragment)this.target;
                // Summary, user info, auth, settings or group changes redraw both the leaderboard
                // menu and its list.
                if (CloudApi.ACTION_LEADER_SUMMARY.equals(intent.getAction()) ||
                        CloudApi.ACTION_LEADER_USER_INFO_UPDATED.equals(intent.getAction()) ||
                        AccountManager.fireAuthChangedAction.equals(intent.getAction()) ||
                        SettingsFragment.SETTINGS_CHANGED_ACTION.equals(intent.getAction()) ||
                        CloudApi.ACTION_LEADER_GROUPS_UPDATED.equals(intent.getAction()))
                {
                    leaderboard.host.invalidateOptionsMenu();
                    leaderboard.dataUpdated();
                }
                else if (CloudApi.ACTION_LEAD_USER_UPDATED.equals(intent.getAction()) ||
                        CloudApi.ACTION_LEAD_LOG_POSTED.equals(intent.getAction())) {
                    // A changed lead user or a newly posted log starts a fresh leaderboard fetch
                    // instead of redrawing the current data.
                    CloudApi.getInstance().fetchLeaderboard();
                }
                else if (CloudApi.ACTION_LEADER_IMAGE_LOADED.equals((intent.getAction()))) {
                    IndexPath index = (IndexPath) intent.getSerializableExtra("noteTag");
                    if (index != null) leaderboard.reloadRow(index);
                } else if (CloudApi.ACTION_LEADER_ERROR.equals(intent.getAction())) {
                    ResortApp.showError((Exception) intent.getSerializableExtra("noteTag"));
                }
                break;
            case 15:
                PushViewController pushController = (PushViewController) this.target;
                if (PushManager.updateAction.equals(intent.getAction())) {
                    // The spinner call runs on every push update, before the outcome is checked.
                    ResortApp.showSpinner(null);
                    // A missing or negative code counts as success: -1 reloads the list, while 0
                    // or above shows the warning instead.
                    if (intent.getIntExtra("noteIndex", -1) < 0)
                        pushController.dataUpdated();
                    else
                        ResortApp.showWarning("Notifications", "Unable to retrieve notifications.");
                }
                break;
            case 16:
                TicketListController ticketList = (TicketListController) this.target;
                String ticketsAction = intent.getAction();
                // Only the ticket-updated action reloads the ticket list and ends its refresh.
                if (Ticket.ACTION_TICKET_UPDATED.equals(ticketsAction)) {
                    ticketList.dataUpdated();
                    ticketList.endRefresh();
                }
                break;
            default:
                // For the default type, only a trail update is handled; the controller receives
                // the trail groups currently held by TrailStatus.
                if (TrailStatus.trailsUpdatedAction.equals(intent.getAction())) {
                    TrailViewController trailController = (TrailViewController) this.target;
                    trailController.setTrailGroups(TrailStatus.getInstance().trailGroups);
                }
                break;
        }
    }
}
