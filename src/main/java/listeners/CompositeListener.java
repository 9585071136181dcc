package listeners;

import android.util.Log;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.tasks.OnFailureListener;

import app.core.AccountManager;
import app.core.ResortApp;
import ee.ActionCallback;

/**
 * BaseMainActivity's listeners, one kind each:
 * 8, the Play Store update check failed: logged;
 * 10, window insets from API 35: the window's content is kept clear of the system bars;
 * 11, a link's account action code was applied or refused: the profile is refreshed, or the
 * error shown;
 * 14, Google Drive sign-in failed: track logs stay on the device.
 */
public final class CompositeListener implements OnFailureListener, OnApplyWindowInsetsListener, ActionCallback {
    public final Object target;
    public final int kind;

    public CompositeListener(int kind) {
        this(null, kind);
    }

    public CompositeListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onFailure(Exception e) {
        switch (kind) {
            case 8:
                Log.e("AppUpdate", "Update check failed", e);
                break;
            case 14:
                ResortApp.showWarning("Unable to Connect with Google Drive", "Logs will be stored locally.");
                ResortApp.switchStorage(0);
                break;
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    public void onResult(Object result, Exception error) {
        if (error != null) {
            ResortApp.showError(error);
        } else {
            ResortApp.broadcastAction(AccountManager.profileUpdatedAction);
        }
    }
}
