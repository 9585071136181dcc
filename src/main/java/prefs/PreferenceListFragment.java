package prefs;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

/**
 * The settings screens' base: AndroidX's preference fragment, whose start-up hands over to the
 * screen's own onCreatePreferences().
 */
public abstract class PreferenceListFragment extends PreferenceFragmentCompat {

    public abstract void onCreatePreferences();

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        onCreatePreferences();
    }
}
