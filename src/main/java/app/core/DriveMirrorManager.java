package app.core;

import android.view.MenuInflater;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.welriria.SNOWKING.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import androidx.appcompat.app.AlertDialog;
import app.dispatch.PromptDialogListener;
import dialog.AlertBuilder;
import listeners.CompositeListener;
import model.JsonArray;
import standin.DriveTokenStandIn;

/**
 * The storage mode that mirrors track logs to the user's Google Drive (the app's appDataFolder),
 * after Google sign-in (request code 103) and Drive consent (104). Listing (DriveCallback 0) starts
 * the two-way sync: local logs that Drive lacks go up, then Drive's logs that the device lacks come
 * down (LogSyncTask).
 */
public class DriveMirrorManager extends StorageMode {
    public static DriveMirrorManager instance;
    /** Set once Drive answered and the logs may come down. */
    public static boolean ready;

    public final Executor executor = Executors.newSingleThreadExecutor();
    public final List<String> fileNames = new ArrayList<>();
    public final Map<String, String> fileIds = new HashMap<>();
    public Date lastSync;
    public boolean loggedIn;
    public boolean syncing;
    public boolean syncEnabled;
    public GoogleSignInAccount account;
    public final GoogleSignInClient signInClient;
    public Drive drive;

    private static final Scope DRIVE_SCOPE = new Scope(DriveScopes.DRIVE_APPDATA);

    public static DriveMirrorManager getInstance() {
        return instance != null ? instance : new DriveMirrorManager();
    }

    DriveMirrorManager() {
        instance = this;
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().requestScopes(DRIVE_SCOPE).build();
        signInClient = GoogleSignIn.getClient(ResortApp.appContext, options);
    }

    /** With an account signed in before, the logs are synced; otherwise the user is asked. */
    @Override
    public void onCreate() {
        GoogleSignInAccount last = GoogleSignIn.getLastSignedInAccount(ResortApp.appContext);
        if (last != null) {
            account = last;
            syncLogs();
        } else {
            promptCloudStorage();
        }
    }

    @Override
    public void onDestroy() {
        active = false;
        ready = false;
        syncing = false;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public void promptCloudStorage() {
        if (ResortApp.hostActivity == null) {
            return;
        }
        AlertBuilder builder = new AlertBuilder(ResortApp.hostActivity, R.style.DialogTheme);
        builder.setTitle("Store Logs on Google Drive?");
        builder.params.message = "Your tracking logs can be kept in your Google Drive, so that they are kept when you change devices.";
        builder.setPositiveButton("Sign In", new DialogClickListener(this, 0));
        builder.setNegativeButton("Not Now", new PromptDialogListener(11));
        AlertDialog dialog = builder.create();
        ResortApp.hostActivity.showAlertDialog(dialog, "CloudStorageAlert", false, true);
    }

    /** Connects to Drive with the signed-in account (asking for Drive consent first) and lists the logs there. */
    public void syncLogs() {
        if (account == null) {
            promptCloudStorage();
            return;
        }
        if (!GoogleSignIn.hasPermissions(account, DRIVE_SCOPE)) {
            GoogleSignIn.requestPermissions(ResortApp.hostActivity, 104, account, DRIVE_SCOPE);
            return;
        }
        // The setting "stubs.server" points the Drive client at the stand-in server on this machine,
        // with a stand-in for the token that Google Play services would give.
        String server = System.getProperty("stubs.server");
        GoogleAccountCredential credential = server == null
                ? GoogleAccountCredential.usingOAuth2(ResortApp.appContext, Collections.singleton(DriveScopes.DRIVE_APPDATA))
                : new DriveTokenStandIn(ResortApp.appContext, Collections.singleton(DriveScopes.DRIVE_APPDATA));
        credential.setSelectedAccount(account.getAccount());
        Drive.Builder builder = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                .setApplicationName(ResortApp.appName);
        if (server != null) {
            builder.setRootUrl(server + "/");
        }
        drive = builder.build();
        syncing = true;
        active = true;
        Tasks.call(executor, () -> drive.files().list().setSpaces("appDataFolder").setFields("files(id, name)").execute())
                .addOnSuccessListener(new DriveCallback(this, 2))
                .addOnFailureListener(new CompositeListener(this, 14));
    }

    public void listFiles() {
        Tasks.call(executor, () -> drive.files().list().setSpaces("appDataFolder").setFields("files(id, name)").execute())
                .addOnSuccessListener(new DriveCallback(this, 0))
                .addOnFailureListener(new CompositeListener(this, 14));
    }

    /** Saves a log to Drive: the file of that name is replaced, or created. */
    @Override
    public void loadData(JsonArray items, String selectedItem) {
        String fileId = fileIds.get(selectedItem);
        if (fileId != null) {
            Tasks.call(executor, new DriveUploadCallable(this, items, selectedItem, fileId));
        } else {
            Tasks.call(executor, new TaskCallable(this, items, selectedItem, 0)).addOnSuccessListener(new DriveCallback(this, 1));
        }
    }

    /** Deletes the log of that name from Drive. */
    @Override
    public void setTag(String tag) {
        String fileId = fileIds.remove(tag);
        if (fileId != null) {
            fileNames.remove(tag);
            Tasks.call(executor, () -> drive.files().delete(fileId).execute()).addOnSuccessListener(new DriveCallback(this, 3));
        }
    }

    @Override public View getContentView() { return null; }
    @Override public MenuInflater getMenuInflater() { return null; }
    @Override public CharSequence getSubtitle() { return null; }
    @Override public CharSequence getTitle() { return "Google Drive"; }
    @Override public void invalidate() { }
    @Override public void setCustomView(View view) { }
    @Override public void setLayoutResource(int layoutId) { }
    @Override public void setSubtitle(CharSequence subtitle) { }
    @Override public void setTitle(CharSequence tag) { }
    @Override public void setTitleResource(int resId) { }
    @Override public void setVisible(boolean visible) { }
}
