package prefs;

import android.graphics.drawable.Drawable;

/**
 * The list divider a settings screen asks for: its drawable and height, which the screen's base
 * fragment hands to the preference list once the view exists.
 */
public final class DividerDecoration {

    public final PreferenceListFragment fragment;
    public Drawable divider;
    public int dividerHeight;

    public DividerDecoration(PreferenceListFragment fragment) {
        this.fragment = fragment;
    }
}
