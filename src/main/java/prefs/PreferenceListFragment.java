package prefs;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The settings screens' base: AndroidX's preference fragment, whose start-up hands over to the
 * screen's own onCreatePreferences(). It keeps the state the screens read: whether a screen is
 * installed, whether the list exists, the list itself, the divider they ask for, and a main-thread
 * handler whose message 1 binds the installed screen to the list again.
 */
public abstract class PreferenceListFragment extends PreferenceFragmentCompat {

    public boolean havePrefs;
    public boolean initDone;
    public RecyclerView list;
    public final DividerDecoration dividerDecoration = new DividerDecoration(this);
    public final Handler handler = new Handler(Looper.getMainLooper(), message -> {
        PreferenceScreen screen = getPreferenceScreen();
        if (message.what != 1 || screen == null || list == null) {
            return false;
        }
        list.setAdapter(onCreateAdapter(screen));
        screen.onAttached();
        return true;
    });

    public abstract void onCreatePreferences();

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        onCreatePreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        list = getListView();
        return view;
    }

    /** The divider the screen chose in onCreateView replaces the theme's. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setDivider(dividerDecoration.divider);
        setDividerHeight(dividerDecoration.dividerHeight);
        initDone = true;
    }

    @Override
    public void onDestroyView() {
        handler.removeMessages(1);
        initDone = false;
        list = null;
        super.onDestroyView();
    }
}
