package com.welriria.apis;

import static com.welriria.apis.PageHost.row;
import static com.welriria.apis.PageHost.settle;
import static com.welriria.apis.PageHost.texts;
import static com.welriria.apis.PageHost.top;
import static com.welriria.apis.PageHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.welriria.SNOWKING.R;
import com.welriria.activity.TabViewController;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.core.AccountManager;
import app.core.AuthDialogListener;
import app.core.LeaderManager;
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
        StubServer.start();
        signOut();
        controller = Robolectric.buildActivity(TabViewController.class).setup();
        activity = controller.get();
        settle();
        group = "Powder Hounds " + (++users);
    }

    @Test
    public void createdGroupListsItsCreator() throws Exception {
        GroupListController groups = signUp("Ann " + users);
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

    /** Ann creates the group and invites Bob by e-mail; Bob signs up and opens the link he was sent. */
    private void joinAsBob() throws Exception {
        createGroup(signUp("Ann " + users));
        GroupMembersController members = members((GroupListController) top(activity));
        members.onOptionsItemSelected(activity.toolbarBase.getMenu().findItem(R.id.leaderGroupMember));
        settle();
        members.textPhone.setText("bob." + users + "@example.com");
        alert("GroupMemberAlert").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> members.group.getArray("leadGroupMembers").items.size() == 2);
        String link = invitation("bob." + users + "@example.com");
        signOut();
        signUp("Bob " + users);
        // Android pauses the shown activity, hands it the link and resumes it
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link))).resume();
        try {
        waitUntil(() -> LeaderManager.getInstance().groupCache.items.size() == 1 && "ACTIVE".equals(LeaderManager.getInstance().groupCache.dictionaryAt(0).getString("status")));
        } catch (AssertionError e) {
                for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) System.out.println("DEBUG frag " + f + " " + (f instanceof BackgroundDialogFragment ? texts(((BackgroundDialogFragment) f).dialog.getWindow().getDecorView()) : f.getView() != null ? texts(f.getView()) : ""));
            throw e;
        }
    }

    private GroupListController openGroups() throws Exception {
        PageHost.open(activity, "Trail Map");
        activity.toolbarBase.getMenu().performIdentifierAction(R.id.item_manage, 0);
        settle();
        return (GroupListController) top(activity);
    }

    /** A new user signs up through the Status row's account dialog; the groups page is returned. */
    private GroupListController signUp(String name) throws Exception {
        GroupListController groups = openGroups();
        row(groups, 0, 0).performClick();
        settle();
        ProfileDialogFragment dialog = (ProfileDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("profileDialog");
        String email = name.replace(' ', '.').toLowerCase() + "@example.com";
        dialog.signinModeTabs.getTabAt(0).select();
        dialog.emailField.setText(email);
        dialog.passwordField.setText("secret1");
        dialog.passwordRepeatField.setText("secret1");
        dialog.nameField.setText(name);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        try {
        waitUntil(() -> LeaderManager.getInstance().currentUserInfo != null
                && email.equals(LeaderManager.getInstance().currentUserInfo.getString("email_address")));
        } catch (AssertionError e) {
                for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) System.out.println("DEBUG frag " + f + " " + (f instanceof BackgroundDialogFragment ? texts(((BackgroundDialogFragment) f).dialog.getWindow().getDecorView()) : f.getView() != null ? texts(f.getView()) : ""));
            throw e;
        }
        return groups;
    }

    private void createGroup(GroupListController groups) throws Exception {
        groups.onOptionsItemSelected(activity.toolbarBase.getMenu().findItem(R.id.leaderGroup));
        settle();
        groups.groupNameField.setText(group);
        alert("GroupNameAlert").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> LeaderManager.getInstance().groupCache.items.size() == 1
                && LeaderManager.getInstance().groupCache.dictionaryAt(0).get("leadGroupMembers") != null);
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

    /** Signs out whoever a test before left signed in, as the Manage Account list's Sign Out does. */
    private static void signOut() {
        if (AccountManager.getInstance().auth.getCurrentUser() != null) {
            new AuthDialogListener(AccountManager.getInstance(), 1).onClick(null, DialogInterface.BUTTON_POSITIVE);
        }
    }
}
