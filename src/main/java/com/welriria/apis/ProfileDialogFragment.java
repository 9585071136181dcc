/*
 * Dialog that serves as a sign-up, sign-in or account-settings form, depending on displayMode (0,
 * 1 or 2). newInstance chooses the mode and stores it in the arguments. onCreate reads it back and
 * registers a receiver for the password-reset broadcast, which onDestroyView unregisters.
 * onCreateDialog inflates the form, wires the tabs and buttons, and lets updateForDisplayMode show
 * the fields for that mode. Switching tabs goes through TabChangeListener, which writes the tab
 * position into displayMode and calls updateForDisplayMode again. handleProfileResult ends an
 * account request, and onActivityResult takes a picked avatar image.
 */
package com.welriria.apis;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.InputStream;

import androidx.fragment.app.DialogFragment;

import app.core.AccountManager;
import app.core.ConfigUtils;
import app.core.ResortApp;
import model.DataValue;
import model.ConfigDictionary;
import dialog.AlertBuilder;
import androidx.appcompat.app.AlertDialog;
import app.dispatch.BaseMainActivity;
import app.dispatch.PromptDialogListener;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.welriria.SNOWKING.R;

public class ProfileDialogFragment extends DialogFragment
{
    /**
     * Both texts are chosen once, at class load, from ResortApp.showingSpinner, and the longer
     * versions mention the leaderboard. A later change of that flag does not update them.
     */
    public static String policyMessage;
    public static String signInMessage;
    /**
     * 0 = sign up, 1 = sign in, 2 = account settings. Modes 0 and 1 are also the tab positions.
     */
    public int displayMode;
    public TabLayout signinModeTabs;
    public BaseMainActivity host;
    public EditText emailField;
    public EditText passwordField;
    public EditText passwordRepeatField;
    public EditText nameField;
    public ViewGroup topStack;
    public ViewGroup reenterStack;
    public ViewGroup bottomStack;
    public Button forgotButton;
    public Button privacyButton;
    public TextView deleteView;
    public TextView policyView;
    public ConfigDictionary profile;
    public ImageView avatarView;
    /**
     * Decoded from the stored profile image in mode 2, or taken from a picked image. It stays as
     * it was when neither is available.
     */
    public Bitmap avatarBitmap;
    /**
     * Set only when onActivityResult accepts a picked image.
     */
    public boolean avatarChanged;
    public AlertDialog dialog;
    public final ControllerBroadcastReceiver accountReceiver;
    public FieldTextWatcher fieldWatcher;
    public String pendingPassword;
    public String pendingEmail;
    public String pendingName;
    public Button primaryButton;
    public Button secondaryButton;
    public final TabChangeListener tabListener;
    
    static {
        if (ResortApp.showingSpinner) {
            ProfileDialogFragment.policyMessage = "We use your email address to authenticate you and to enable the resort to contact you. Your display name identifies you on the leaderboard and on the trail map when you share your location. See Privacy Policy for more information.";
            ProfileDialogFragment.signInMessage = "Sign in so that you can share your location and post your tracking statistics to the leaderboard.";
        }
        else {
            ProfileDialogFragment.policyMessage = "We use your email address to authenticate you and to enable the resort to contact you. Your display name identifies you on the trail map when you share your location. See Privacy Policy for more information.";
            ProfileDialogFragment.signInMessage = "Sign in so that you can share your location with friends.";
        }
    }
    
    public ProfileDialogFragment() {
        this.avatarBitmap = null;
        // A kind other than 0 sends tab events to the ProfileDialogFragment branch of
        // TabChangeListener.
        this.tabListener = new TabChangeListener(this, 1);
        this.accountReceiver = new ControllerBroadcastReceiver(this, 14);
    }
    
    /**
     * Finishes an account request. On an error, it shows the error unless its class is exactly
     * FirebaseAuthRecentLoginRequiredException (a subclass would still be shown), and it
     * re-enables both buttons so the form can be sent again. Without an error, it dismisses the
     * dialog, allowing state loss so the dismiss still goes through after state was saved. It then
     * shows AccountManager's accountDialog if one is set.
     */
    public static void handleProfileResult(final ProfileDialogFragment profileDialogFragment, final Exception ex) {
        if (ex != null) {
            if (!ex.getClass().equals(FirebaseAuthRecentLoginRequiredException.class)) {
                ResortApp.showError(ex);
            }
            ConfigUtils.setButtonEnabled(profileDialogFragment.primaryButton, true);
            ConfigUtils.setButtonEnabled(profileDialogFragment.secondaryButton, true);
        }
        else {
            profileDialogFragment.dismissAllowingStateLoss();
            if (AccountManager.getInstance().accountDialog != null) {
                profileDialogFragment.host.showAlertDialog(AccountManager.getInstance().accountDialog, "Profile Callback", false, true);
            }
        }
    }
    
    public static void updateButtonState(final ProfileDialogFragment profileDialogFragment, final Button button) {
        // Mode 2 needs the email and the name: no password is kept to show, and one left empty
        // stays as it is. The others need email and password, and mode 0 the repeat and the name.
        final boolean hasCredentials = profileDialogFragment.passwordField.getText().length() > 0 && profileDialogFragment.emailField.getText().length() > 0;
        // Example: in mode 1, an email with an empty password makes hasCredentials false, so the
        // button stays disabled. In mode 2, the same fields enable the button once a name is
        // entered.
        final int displayMode = profileDialogFragment.displayMode;
        if (displayMode == 2) {
            ConfigUtils.setButtonEnabled(button, profileDialogFragment.emailField.getText().length() > 0 && profileDialogFragment.nameField.getText().length() > 0);
        }
        else if (displayMode != 0) {
            ConfigUtils.setButtonEnabled(button, hasCredentials);
        }
        else {
            ConfigUtils.setButtonEnabled(button, hasCredentials && profileDialogFragment.passwordRepeatField.getText().length() > 0 && profileDialogFragment.nameField.getText().length() > 0);
        }
    }
    
    /**
     * accountSettings forces mode 2. Otherwise the mode is sign in when the stored profile already
     * has an email address, and sign up when there is no profile or no address.
     */
    public static ProfileDialogFragment newInstance(final boolean accountSettings) {
        final ProfileDialogFragment profileDialogFragment = new ProfileDialogFragment();
        final Bundle arguments = new Bundle();
        profileDialogFragment.setArguments(arguments);
        if (accountSettings) {
            arguments.putInt("displayMode", 2);
        }
        else {
            int displayMode;
            if (AccountManager.getInstance().profile != null && AccountManager.getInstance().profile.getString("email_address") != null) {
                displayMode = 1;
            }
            else {
                displayMode = 0;
            }
            arguments.putInt("displayMode", displayMode);
        }
        return profileDialogFragment;
    }
    
    /**
     * Applies the layout for the current mode. Modes 0 and 1 overwrite the email and password
     * fields, so switching tabs drops what was typed there. Modes 1 and 2 read AccountManager's
     * profile, so it must exist for them.
     */
    public final void updateForDisplayMode() {
        if (this.displayMode == 0) {
            this.dialog.setTitle("Sign Up");
            this.passwordField.setText(null);
            this.passwordField.setHint(R.string.passwordHint);
            this.emailField.setText(null);
            this.reenterStack.setVisibility(View.VISIBLE);
            this.bottomStack.setVisibility(View.VISIBLE);
            this.forgotButton.setVisibility(View.GONE);
        }
        if (this.displayMode == 1) {
            this.dialog.setTitle("Sign In");
            this.emailField.setText(AccountManager.getInstance().profile.getString("email_address"));
            this.passwordField.setText(AccountManager.getInstance().profile.getString("password"));
            this.passwordField.setHint(null);
            this.reenterStack.setVisibility(View.GONE);
            this.bottomStack.setVisibility(View.GONE);
            this.forgotButton.setVisibility(View.VISIBLE);
        }
        else if (this.displayMode == 2) {
            this.dialog.setTitle("Account Settings");
            this.topStack.setVisibility(View.GONE);
            this.deleteView.setVisibility(View.GONE);
            this.policyView.setText("Edit items on this screen to change your account settings.");
            this.forgotButton.setVisibility(View.GONE);
            this.privacyButton.setVisibility(View.GONE);
            this.nameField.setText(AccountManager.getInstance().profile.getString("display_name"));
            this.passwordField.setText(AccountManager.getInstance().profile.getString("password"));
            this.passwordRepeatField.setText(AccountManager.getInstance().profile.getString("password"));
            this.emailField.setText(AccountManager.getInstance().profile.getString("email_address"));
            final DataValue imageData = (DataValue)AccountManager.getInstance().profile.get("profile_image");
            // With no stored profile_image, avatarBitmap keeps its current value.
            if (imageData != null) {
                final byte[] bytes = imageData.bytes;
                this.avatarBitmap = bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
            }
            this.avatarView.setImageBitmap(this.avatarBitmap);
        }
    }
    
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Only request code 1 with RESULT_OK is handled; any other request, or a cancelled pick,
        // is ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            final Uri data = intent.getData();
            Bitmap bitmap = null;
            try {
                // Both decode passes hold ConfigUtils.bitmapLock, so they never overlap with other
                // code that takes the same lock.
                synchronized (ConfigUtils.bitmapLock) {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass reads only the image size. The stream is opened again for the
                    // real decode because the first one has been read through.
                    options.inJustDecodeBounds = true;
                    try (InputStream in = ResortApp.appContext.getContentResolver().openInputStream(data)) {
                        BitmapFactory.decodeStream(in, null, options);
                    }
                    final int outHeight = options.outHeight;
                    final int outWidth = options.outWidth;
                    // grow the sample size until either side would drop to 80 px or less
                    int scale;
                    for (scale = 2; outWidth / scale > 80 && outHeight / scale > 80; scale *= 2) {
                    }
                    options.inJustDecodeBounds = false;
                    // inSampleSize is the last scale that kept both sides above 80, or 1 for small
                    // images. Example: 1000x600 stops at scale 8 (125x75) and decodes with 4,
                    // giving about 250x150; 150x150 stops at 2 and decodes at full size.
                    options.inSampleSize = scale / 2;
                    try (InputStream in = ResortApp.appContext.getContentResolver().openInputStream(data)) {
                        bitmap = BitmapFactory.decodeStream(in, null, options);
                    }
                }
            }
            catch (Exception ex) {
            }
            // If opening or decoding fails, bitmap stays null: the avatar is kept and the user is
            // told.
            if (bitmap == null) {
                ResortApp.showWarning("Cannot Use Image", "The picked image could not be read.");
                return;
            }
            this.avatarBitmap = bitmap;
            this.avatarView.setImageBitmap(bitmap);
            this.avatarChanged = true;
        }
    }
    
    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // The activity is cast to BaseMainActivity, which is later used for inflating the layout,
        // for the dialog builder and for alerts.
        this.host = (BaseMainActivity)this.getActivity();
        final IntentFilter filter = new IntentFilter(AccountManager.passwordResetAction);
        ResortApp.localBroadcaster.registerReceiver(this.accountReceiver, filter);
        // An instance made through newInstance always carries displayMode. A Bundle without the
        // key gives 0, sign up.
        this.displayMode = this.getArguments().getInt("displayMode");
    }
    
    @Override
    public final Dialog onCreateDialog(final Bundle bundle) {
        final View inflate = this.host.getLayoutInflater().inflate(R.layout.fragview_profile, null);
        final View viewById = inflate.findViewById(R.id.profileView);
        final AlertBuilder builder = new AlertBuilder(this.host, R.style.LargeDialog);
        final AlertBuilder positiveButton = builder.setView(inflate);
        positiveButton.setPositiveButton("Done", null);
        positiveButton.setNegativeButton("Cancel", new PromptDialogListener(25));
        this.dialog = builder.create();
        this.dialog.setOnShowListener(new DialogShowListener(this, 3));
        viewById.setOnTouchListener(new DialogTouchListener(this, 1));
        this.topStack = (ViewGroup)inflate.findViewById(R.id.topStack);
        final ViewGroup passwordStack = (ViewGroup)inflate.findViewById(R.id.passwordStack);
        this.reenterStack = (ViewGroup)inflate.findViewById(R.id.reenterStack);
        this.bottomStack = (ViewGroup)inflate.findViewById(R.id.bottomStack);
        this.signinModeTabs = (TabLayout)inflate.findViewById(R.id.signinMode);
        // Tabs are added in the order that matches displayMode: New User at position 0 and
        // Returning User at position 1, and TabChangeListener copies that position into
        // displayMode.
        final TabLayout.Tab newUserTab = this.signinModeTabs.newTab();
        newUserTab.setText("New User");
        this.signinModeTabs.addTab(newUserTab);
        final TabLayout.Tab returningUserTab = this.signinModeTabs.newTab();
        returningUserTab.setText("Returning User");
        this.signinModeTabs.addTab(returningUserTab);
        // The listener is added after both tabs, so adding them does not call it. TabLayout
        // selects the first added tab on its own.
        this.signinModeTabs.addOnTabSelectedListener(this.tabListener);
        ((TextView)inflate.findViewById(R.id.explanation)).setText(ProfileDialogFragment.signInMessage);
        (this.avatarView = (ImageView)inflate.findViewById(R.id.avatar)).setOnClickListener(new ProfileClickListener(this, 0));
        this.nameField = (EditText)inflate.findViewById(R.id.name);
        this.emailField = (EditText)inflate.findViewById(R.id.email);
        final TextView emailLabel = (TextView)inflate.findViewById(R.id.emailLabel);
        this.passwordField = (EditText)inflate.findViewById(R.id.password);
        this.passwordRepeatField = (EditText)inflate.findViewById(R.id.passwordRpt);
        this.deleteView = (TextView)inflate.findViewById(R.id.delete);
        (this.forgotButton = (Button)inflate.findViewById(R.id.forgotButton)).setOnClickListener(new ProfileClickListener(this, 1));
        (this.policyView = (TextView)inflate.findViewById(R.id.policy)).setMovementMethod(new ScrollingMovementMethod());
        this.policyView.setText(ProfileDialogFragment.policyMessage);
        (this.privacyButton = (Button)inflate.findViewById(R.id.privacy)).setOnClickListener(new ProfileClickListener(this, 2));
        // This must come after every view field is set, because selecting the Returning User tab
        // runs updateForDisplayMode through the listener. Selecting tab 0, which is already
        // selected, only reaches onTabReselected, which is empty. Mode 2 has no tab to select.
        if (this.displayMode != 2) {
            this.signinModeTabs.getTabAt(this.displayMode).select();
        }
        // Called directly as well, because modes 0 and 2 never reach the tab listener.
        this.updateForDisplayMode();
        // Back presses and taps outside the dialog do not close it; only its buttons and code do.
        this.setCancelable(false);
        return this.dialog;
    }
    
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreate.
        ResortApp.localBroadcaster.unregisterReceiver(this.accountReceiver);
    }
    
    @Override
    public final void onStart() {
        super.onStart();
        // The accountDialog check keeps a verification prompt from being shown while another
        // account dialog is set.
        if (AccountManager.getInstance().needsEmailVerification() && AccountManager.getInstance().accountDialog == null) {
            AccountManager.getInstance().showVerifyEmailDialog();
        }
    }
}
