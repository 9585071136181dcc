package runner;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import java.util.ArrayList;
import java.util.List;

import app.core.ResortApp;
import shortcut.ShortcutBuilder;

/**
 * Work on the app's shortcuts, run off the caller's thread. Kind 2 (ResortApp.addShortcuts)
 * publishes the given shortcuts as the app's dynamic shortcuts, in their order, replacing the
 * earlier ones.
 */
public final class ShortcutRunnable implements Runnable {
    public final List<ShortcutBuilder> shortcuts;
    public final int kind;

    public ShortcutRunnable(List<ShortcutBuilder> shortcuts, int kind) {
        this.shortcuts = shortcuts;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2: {
                List<ShortcutInfoCompat> infos = new ArrayList<>();
                for (ShortcutBuilder shortcut : shortcuts) {
                    if (shortcut != null) {
                        infos.add(shortcut.build());
                    }
                }
                ShortcutManagerCompat.setDynamicShortcuts(ResortApp.appContext, infos);
                break;
            }
        }
    }
}
