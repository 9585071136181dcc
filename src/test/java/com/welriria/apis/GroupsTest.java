package com.welriria.apis;

import static com.welriria.apis.PageHost.row;
import static com.welriria.apis.PageHost.settle;
import static com.welriria.apis.PageHost.texts;
import static com.welriria.apis.PageHost.top;
import static com.welriria.apis.PageHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View.MeasureSpec;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.welriria.SNOWKING.R;
import com.welriria.activity.TabViewController;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.core.AccountManager;
import app.core.AuthDialogListener;
import app.core.CloudApi;
import app.core.ResortApp;
import app.dispatch.BackgroundDialogFragment;
import server.StubServer;

/**
 * Groups (issue 21) through the Trail Map's "Manage Groups" page, with users who sign up through
 * the app's own account dialog and the stand-in server holding accounts, groups and positions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GroupsTest {
    private static int users;
    private ActivityController<TabViewController> controller;
    private TabViewController activity;
    private String group;

    @Before
    public void setUp() throws Exception {
        PageHost.forgetEarlierRequests();
        signOut();
        StubServer.start();
        controller = Robolectric.buildActivity(TabViewController.class).setup();
        activity = controller.get();
        // The resort asks new accounts to verify their e-mail first; these users need not (the account tests cover it).
        PageHost.verifyEmails(false);
        group = "Powder Hounds " + (++users);
    }

    /** The pages' receivers go with their views, as when the app is closed, and later tests find no user signed in. */
    @After
    public void closeApp() {
        controller.pause().stop().destroy();
        signOut();
    }

    @Test
    public void createdGroupListsItsCreator() throws Exception {
        GroupListController groups = signUp("Ann " + users);
        // a new account's cloud profile is made, not first looked up and announced as unknown
        assertNotEquals("Unknown User", AccountTest.alertTitle());
        createGroup(groups);
        assertTrue(texts(row(groups, 1, 0)).contains("\u25CF " + group));
        assertEquals(List.of("Ann " + users + " (me, manager)", "active"), texts(row(members(groups), 0, 0)));
    }

    @Test
    public void aSecondUserJoinsThroughTheInviteLink() throws Exception {
        joinAsBob();
        GroupListController groups = (GroupListController) top(activity);
        waitUntil(() -> texts(row(groups, 1, 0)).contains("\u25CB " + group));
        assertEquals(List.of("Ann " + users + " (manager)", "active", "Bob " + users + " (me)", "active"),
                texts(members(groups).recyclerView));
    }

    @Test
    public void aSharedPositionShowsOnTheMemberRow() throws Exception {
        joinAsBob();
        CheckBox share = row((GroupListController) top(activity), 1, 0).findViewById(R.id.checkButton);
        share.performClick();
        waitUntil(() -> CloudApi.getInstance().groupCache.getDictionary(0).getBoolean("is_sharing_location"));
        assertEquals(List.of("Bob " + users, "sharing"), texts(row(annsMembers(2), 0, 1)));
    }

    @Test
    public void leavingRemovesTheMember() throws Exception {
        joinAsBob();
        // the delete button of Bob's swiped group row, then the confirmation
        ((GroupListController) top(activity)).removeItemAt(new IndexPath(1, 0));
        settle();
        alert("ManageGroupAlert").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> CloudApi.getInstance().groupCache.items.isEmpty());
        assertEquals(List.of("Ann " + users + " (me, manager)", "active", "Tap + to add a member. Swipe to remove a member."),
                texts(annsMembers(1).recyclerView));
    }

    @Test
    public void signingOutOnTheGroupsPageEmptiesItsList() throws Exception {
        GroupListController groups = signUp("Ann " + users);
        createGroup(groups);
        signOut();
        // the next frame lays the list out before the work that signing out posts has run
        RecyclerView list = groups.recyclerView;
        list.measure(MeasureSpec.makeMeasureSpec(list.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(list.getHeight(), MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        settle();
        assertEquals(List.of("Status", "sign in to manage sharing", "Groups I Belong to", "Sign in to view or manage location-sharing groups."), texts(list));
    }

    @Test
    public void aMembersPageForAGroupNoLongerHeldOpensEmptyWithoutTheAddItem() throws Exception {
        // the page is shown again (its arguments kept) after the group left the cache, as when the app was restarted
        GroupMembersController members = new GroupMembersController();
        members.getArguments().putString("groupName", group);
        activity.showFragmentWithTitle(members, group);
        settle();
        assertEquals(members, top(activity));
        assertEquals(null, activity.toolbarBase.getMenu().findItem(R.id.leaderGroupMember));
        assertEquals(List.of(), texts(members.recyclerView));
    }

    /** Ann signs in again and pulls her groups page to refresh; her group's members page, once it lists that many members. */
    private GroupMembersController annsMembers(int members) throws Exception {
        signOut();
        GroupListController groups = signIn("Ann " + users, false);
        groups.startRefresh();
        waitUntil(() -> CloudApi.getInstance().groupCache.items.size() == 1
                && CloudApi.getInstance().groupCache.getDictionary(0).get("leadGroupMembers") != null
                && CloudApi.getInstance().groupCache.getDictionary(0).getArray("leadGroupMembers").items.size() == members);
        GroupMembersController page = members(groups);
        waitUntil(() -> {
            try {
                return page.rootAdapter.positionOf(new IndexPath(0, members - 1)) >= 0;
            } catch (ArrayIndexOutOfBoundsException notYet) {
                return false;
            }
        });
        return page;
    }

    /** Ann creates the group and invites Bob by e-mail; Bob signs up and opens the link he was sent. */
    private void joinAsBob() throws Exception {
        createGroup(signUp("Ann " + users));
        GroupMembersController members = members((GroupListController) top(activity));
        members.onOptionsItemSelected(activity.toolbarBase.getMenu().findItem(R.id.leaderGroupMember));
        settle();
        members.emailField.setText("bob." + users + "@example.com");
        alert("GroupMemberAlert").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> members.group.getArray("leadGroupMembers").items.size() == 2);
        String link = invitation("bob." + users + "@example.com");
        signOut();
        signUp("Bob " + users);
        // Android pauses the shown activity, hands it the link and resumes it
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link))).resume();
        waitUntil(() -> CloudApi.getInstance().groupCache.items.size() == 1
                && "ACTIVE".equals(CloudApi.getInstance().groupCache.getDictionary(0).getString("status"))
                && CloudApi.getInstance().groupCache.getDictionary(0).get("leadGroupMembers") != null);
    }

    private GroupListController openGroups() throws Exception {
        PageHost.open(activity, "Trail Map");
        activity.toolbarBase.getMenu().performIdentifierAction(R.id.item_manage, 0);
        settle();
        return (GroupListController) top(activity);
    }

    private GroupListController signUp(String name) throws Exception {
        return signIn(name, true);
    }

    /** A user signs up or in through the Status row's account dialog; the groups page is returned. */
    private GroupListController signIn(String name, boolean newUser) throws Exception {
        GroupListController groups = openGroups();
        row(groups, 0, 0).performClick();
        settle();
        ProfileDialogFragment dialog = (ProfileDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("profileDialog");
        String email = name.replace(' ', '.').toLowerCase() + "@example.com";
        dialog.signinModeTabs.getTabAt(newUser ? 0 : 1).select();
        dialog.emailField.setText(email);
        dialog.passwordField.setText("secret1");
        dialog.passwordRepeatField.setText("secret1");
        dialog.nameField.setText(name);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> CloudApi.getInstance().currentUserInfo != null
                && email.equals(CloudApi.getInstance().currentUserInfo.getString("email_address")));
        return groups;
    }

    private void createGroup(GroupListController groups) throws Exception {
        groups.onOptionsItemSelected(activity.toolbarBase.getMenu().findItem(R.id.leaderGroup));
        settle();
        groups.groupNameField.setText(group);
        alert("GroupNameAlert").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> CloudApi.getInstance().groupCache.items.size() == 1
                && CloudApi.getInstance().groupCache.getDictionary(0).get("leadGroupMembers") != null);
    }

    private GroupMembersController members(GroupListController groups) {
        row(groups, 1, 0).performClick();
        settle();
        return (GroupMembersController) top(activity);
    }

    /** The link of the invitation the stand-in server sent to the address. */
    @SuppressWarnings("unchecked")
    private static String invitation(String to) throws Exception {
        java.lang.reflect.Field outbox = Class.forName("server.CloudApi").getDeclaredField("outbox");
        outbox.setAccessible(true);
        for (java.util.Map<String, String> message : (List<java.util.Map<String, String>>) outbox.get(null)) {
            if (message.get("to").equals(to)) {
                return message.get("link");
            }
        }
        throw new AssertionError("no invitation to " + to);
    }

    private AlertDialog alert(String tag) {
        return ((BackgroundDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).dialog;
    }

    /** Signs the user out, as the Manage Account list's Sign Out does. */
    private static void signOut() {
        if (AccountManager.getInstance().auth.getCurrentUser() != null) {
            new AuthDialogListener(AccountManager.getInstance(), 1).onClick(null, DialogInterface.BUTTON_POSITIVE);
        }
    }
}
