/*
 * Robolectric tests of the account flow behind the sign-in header of the My Tracks page. setUp
 * signs out of FirebaseAuth, clears the CloudApi session, starts the server and launches the tab
 * activity; it then turns e-mail verification off and opens My Tracks. Tests drive
 * ProfileDialogFragment through its fields, mode tabs and buttons. They read the outcome from the
 * header subtitle, the latest dialog's title and CloudApi's signed-in state. The static helpers
 * take the activity and page as arguments instead of using the fields. tearDown signs out of both
 * sessions again, so no session carries into the next test.
 */
package com.welriria.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.welriria.SNOWKING.R;
import com.welriria.activity.TabViewController;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import app.core.AccountManager;
import app.core.AppPreferences;
import app.core.CloudApi;
import app.core.ResortApp;
import server.StubServer;

/** Accounts (issue 19): sign up and sign in from My Tracks' sign-in header, their errors, password reset. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private ActivityController<TabViewController> controller;
    private TabViewController activity;
    private TrackViewController page;
    /**
     * The eight random characters give each test instance an address of its own.
     */
    private final String email = "skier" + UUID.randomUUID().toString().substring(0, 8) + "@resort.example";

    @Before
    public void setUp() throws Exception {
        PageHost.forgetEarlierRequests();
        // Both sessions are cleared before launch so the activity starts signed out and the header
        // reads Tap to sign in.
        FirebaseAuth.getInstance().signOut();
        CloudApi.getInstance().clearSession();
        StubServer.start();
        controller = Robolectric.buildActivity(TabViewController.class).setup();
        activity = controller.get();
        // these accounts need no e-mail verification, unless a test publishes the resort's own config
        PageHost.verifyEmails(false);
        page = PageHost.open(activity, "My Tracks");
    }

    @After
    public void tearDown() throws Exception {
        FirebaseAuth.getInstance().signOut();
        CloudApi.getInstance().clearSession();
        StubServer.stop();
    }

    /** The sign-in header's subtitle on the My Tracks page that is open, not opened again. */
    private String header() {
        // Settling first lets pending UI work update the header. row(page, 1, -1) is the sign-in
        // header of section 1, the same view openProfile taps.
        PageHost.settle();
        return ((TextView) PageHost.row(page, 1, -1).findViewById(R.id.headerSubtitle)).getText().toString();
    }

    /** Taps My Tracks' sign-in header and returns the profile dialog it opens. */
    static ProfileDialogFragment openProfile(TabViewController activity, TrackViewController page) {
        PageHost.row(page, 1, -1).performClick();
        PageHost.settle();
        // The dialog is looked up by its fragment tag. The cast passes null through if no dialog
        // with that tag was added.
        return (ProfileDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("profileDialog");
    }

    static void fill(ProfileDialogFragment dialog, String name, String email, String password, String repeat) {
        dialog.nameField.setText(name);
        dialog.emailField.setText(email);
        dialog.passwordField.setText(password);
        dialog.passwordRepeatField.setText(repeat);
    }

    /** The title of the alert shown last. */
    static String alertTitle() {
        // The latest dialog is checked for null first, because none may have been shown yet. A
        // missing title view also yields null.
        TextView title = ShadowDialog.getLatestDialog() == null ? null
                : ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    /** Taps Done and waits until the dialog closes, as it does once the account step succeeds. */
    static void submit(ProfileDialogFragment dialog) throws Exception {
        dialog.primaryButton.performClick();
        // The account call completes asynchronously, so the helper waits on isAdded instead of
        // settling once.
        PageHost.waitUntil(() -> !dialog.isAdded());
    }

    @Test
    public void signUpSignOutThenSignInWithTheSameAddressAndPassword() throws Exception {
        // The address is "skier", then 8 random characters, then the domain, so characters 5 to 12
        // are the random part. For example, the name becomes Skier 1a2b3c4d.
        String name = "Skier " + email.substring(5, 13);
        ProfileDialogFragment dialog = openProfile(activity, page);
        // Tab 0 is the mode in which Done creates the account with name, password and repeat. Tab
        // 1, used in later tests, signs in with e-mail and password.
        dialog.signinModeTabs.getTabAt(0).select();
        fill(dialog, name, email, "powder42", "powder42");
        submit(dialog);
        // the dialog closes once the account exists; its leaderboard profile follows
        PageHost.waitUntil(() -> CloudApi.getInstance().isSignedIn());
        String signedIn = "Signed in as \u201c" + name + "\u201d\nTap to manage your profile";
        assertEquals(signedIn, header());

        // the header opens Manage Account: Sign Out, then confirm
        PageHost.row(page, 1, -1).performClick();
        PageHost.settle();
        AlertDialog manage = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the Manage Account list signs out. Item 0, used in the next test, opens
        // Account Settings.
        manage.getListView().performItemClick(null, 1, 1);
        PageHost.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PageHost.settle();
        assertEquals("Tap to sign in", header());

        dialog = openProfile(activity, page);
        // After sign-out the dialog opens in display mode 1 with the address filled in, so only
        // the password is typed before submit.
        assertEquals(1, dialog.displayMode);
        assertEquals(email, dialog.emailField.getText().toString());
        // the password is asked again: neither the profile nor its stored copy keeps it
        assertEquals("", dialog.passwordField.getText().toString());
        dialog.passwordField.setText("powder42");
        submit(dialog);
        assertEquals(signedIn, header());
        // The preference holding the account id is searched for the literal password text.
        assertFalse(AppPreferences.getString("firebaseID").contains("powder42"));
    }

    @Test
    public void aNewAddressInAccountSettingsShowsTheConfirmationSent() throws Exception {
        ProfileDialogFragment dialog = openProfile(activity, page);
        dialog.signinModeTabs.getTabAt(0).select();
        fill(dialog, "Skier A", email, "powder42", "powder42");
        submit(dialog);
        PageHost.waitUntil(() -> CloudApi.getInstance().isSignedIn());

        // Manage Account, Account Settings: a new address, the password left empty (unchanged)
        PageHost.row(page, 1, -1).performClick();
        PageHost.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        PageHost.settle();
        dialog = (ProfileDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("profileDialog");
        dialog.emailField.setText("new" + email);
        // Done is enabled although the password field is empty, so here an empty password counts
        // as unchanged and not as invalid.
        assertTrue(dialog.primaryButton.isEnabled());
        submit(dialog);
        PageHost.settle();
        // The title names the account's previous address, not the one typed into the field.
        assertEquals("Confirmation Email Sent To " + email, alertTitle());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PageHost.settle();
    }

    @Test
    public void signUpWithVerificationThenTheEmailLinkSignsIn() throws Exception {
        // With verification on, sign-up ends at the Complete Account Setup alert and the header
        // stays signed out.
        PageHost.verifyEmails(true);
        ProfileDialogFragment dialog = openProfile(activity, page);
        dialog.signinModeTabs.getTabAt(0).select();
        fill(dialog, "Skier V", email, "powder42", "powder42");
        submit(dialog);
        PageHost.settle();
        assertEquals("Complete Account Setup", alertTitle());
        assertEquals("Tap to sign in", header());

        // the link of the verification message the stand-in sent, opened on this device
        String code = null;
        // The loop keeps the last matching log line, so if there are several, the newest code
        // wins. code stays null if none match.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAuth")) {
            if (item.msg.startsWith("action code for " + email + ": mode=verifyEmail")) {
                // Everything from "mode=" onward becomes the query string of the link opened
                // below.
                code = item.msg.substring(item.msg.indexOf("mode="));
            }
        }
        // The receiver is registered before the link is opened, so any leader error raised during
        // the sign-in lands in this list.
        List<Intent> errors = new ArrayList<>();
        ResortApp.localBroadcaster.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, new IntentFilter(CloudApi.ACTION_LEADER_ERROR));
        // Pausing, delivering the link as a new ACTION_VIEW intent and resuming is how the running
        // activity receives the link.
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://summitapps.example/auth?" + code))).resume();
        PageHost.waitUntil(() -> CloudApi.getInstance().isSignedIn());
        // the new account's cloud profile is made, not first looked up and missed
        assertEquals(List.of(), errors);
        assertEquals("Signed in as \u201cSkier V\u201d\nTap to manage your profile", header());
    }

    @Test
    public void aWrongPasswordShowsTheError() throws Exception {
        // An account is created directly and then signed out, so the test starts with an existing
        // address and no session.
        AccountManager.getInstance().auth.createUserWithEmailAndPassword(email, "powder42");
        FirebaseAuth.getInstance().signOut();
        ProfileDialogFragment dialog = openProfile(activity, page);
        dialog.signinModeTabs.getTabAt(1).select();
        dialog.emailField.setText(email);
        dialog.passwordField.setText("powder43");
        // The test clicks without waiting for the dialog to close, because a failed sign-in leaves
        // it open.
        dialog.primaryButton.performClick();
        PageHost.settle();
        assertEquals("Profile Error", alertTitle());
        // After the error, Done is still enabled and the header is still signed out.
        assertTrue(dialog.primaryButton.isEnabled());
        assertEquals("Tap to sign in", header());
    }

    @Test
    public void submitStaysDisabledWhileAFieldIsInvalid() {
        ProfileDialogFragment dialog = openProfile(activity, page);
        dialog.signinModeTabs.getTabAt(0).select();
        // Sign-up starts with Done disabled while all fields are empty. An empty repeat, and later
        // an empty e-mail, each keep it disabled.
        assertFalse(dialog.primaryButton.isEnabled());
        fill(dialog, "Skier", email, "powder42", "");
        assertFalse(dialog.primaryButton.isEnabled());
        dialog.passwordRepeatField.setText("powder42");
        assertTrue(dialog.primaryButton.isEnabled());
        dialog.emailField.setText("");
        assertFalse(dialog.primaryButton.isEnabled());
    }

    @Test
    public void resetPasswordForAnUnknownAddressShowsTheMessage() {
        ProfileDialogFragment dialog = openProfile(activity, page);
        dialog.signinModeTabs.getTabAt(1).select();
        dialog.emailField.setText(email);
        dialog.forgotButton.performClick();
        PageHost.settle();
        // The alert title is the auth error's message text as it stands.
        assertEquals("There is no user record corresponding to this identifier. The user may have been deleted.", alertTitle());
    }
}
