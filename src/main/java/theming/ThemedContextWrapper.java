package theming;

import android.content.Context;

import androidx.appcompat.view.ContextThemeWrapper;

/** A context wrapped with AppCompat's theme (theme 0 picks AppCompat's default light theme). */
public class ThemedContextWrapper extends ContextThemeWrapper {

    public ThemedContextWrapper(Context base) {
        super(base, 0);
    }
}
