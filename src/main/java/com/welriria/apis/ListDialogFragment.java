/*
 * Shows a titled dialog that lists the choices in a params dictionary through CheckListAdapter,
 * whose rows read the same params. onCreate stores the host activity before onCreateView builds
 * the adapter, which needs that activity for its inflater. onCreateView also copies the current
 * "state" into selectedState.
 */
package com.welriria.apis;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import app.core.ResortApp;
import model.NumberValue;
import model.ConfigDictionary;
import app.dispatch.BaseMainActivity;

import com.welriria.SNOWKING.R;

public final class ListDialogFragment extends DialogFragment
{
    public int selectedState;
    public final String title;
    public final ConfigDictionary params;
    public final Bundle extras;
    public BaseMainActivity activity;

    public ListDialogFragment(final ConfigDictionary params, final String title)
    {
        this.selectedState = 0;
        this.extras = new Bundle();
        this.params = params;
        // A null title falls back to the params "name" string.
        this.title = (title == null) ? params.getString("name") : title;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setStyle(STYLE_NORMAL, R.style.CustomDialog);

        // Must be set here, before onCreateView runs, because the CheckListAdapter constructor
        // builds its inflater from this activity.
        this.activity = (BaseMainActivity)this.getActivity();
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.dialog_listview, container, false);
        ListView listView = v.findViewById(R.id.listView);
        listView.setAdapter(new CheckListAdapter(this, this.params));
        // The stored "state" is a number value truncated to int; selectedState stays 0 until the
        // view is built.
        this.selectedState = (int)((NumberValue)this.params.get("state")).value;
        this.getDialog().setTitle(this.title);
        // The dialog window background is replaced with the app's shared transparent drawable.
        this.getDialog().getWindow().setBackgroundDrawable(ResortApp.transparentDrawable);
        return v;
    }
}
