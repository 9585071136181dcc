package shortcut;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.graphics.drawable.IconCompat;

/**
 * One app shortcut as ResortApp and LocationTracker fill it in: the context, id, label, icon and
 * intents of a ShortcutInfoCompat, set field by field and built when it is published.
 */
public final class ShortcutBuilder {
    public Context context;
    public String id;
    public CharSequence label;
    public IconCompat icon;
    public Intent[] intents;

    public ShortcutInfoCompat build() {
        return new ShortcutInfoCompat.Builder(context, id)
                .setShortLabel(label)
                .setIcon(icon)
                .setIntents(intents)
                .build();
    }
}
