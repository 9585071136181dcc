/*
 * Handles a tap on one row of a choice list, or on one entry of a map selector. kind picks the
 * case, and holder is cast to match. For a choice list, the row index is saved into the adapter's
 * params. A changed choice is also persisted and reported to the parent fragment manager. The
 * dialog is dismissed in every choice-list case. Any other kind passes the index to setMap.
 */
package com.welriria.apis;

import android.view.View;

import app.core.AppPreferences;
import model.NumberValue;

/**
 * Per-row click listener for a choice list or a map selector.
 * The {@code holder} reference is typed per-use; see the individual {@code kind} case headers.
 */
public final class ChoiceClickListener implements View.OnClickListener {

    public final int kind;
    public final Object holder;
    public final int index;

    public ChoiceClickListener(Object holder, int index, int kind) {
        this.kind = kind;
        this.holder = holder;
        this.index = index;
    }

    @Override
    public void onClick(View view) {

        switch (kind) {

            // ---- Choice list (CheckListAdapter) row tapped …
            case 0:
                CheckListAdapter adapter = (CheckListAdapter) this.holder;
                int index = this.index;
                // The state is written to params before the comparison, so it is updated even when
                // the same row is tapped again.
                adapter.params.put("state", new NumberValue(index));
                // Tapping the row that is already selected posts no result and saves nothing; it
                // only dismisses.
                if (index != adapter.dialog.selectedState) {
                    String key = adapter.params.getString("defaultKey");
                    adapter.dialog.extras.putInt("index", index);
                    adapter.dialog.extras.putString("defaultKey", key);
                    // Without a defaultKey nothing is persisted, but the result is still posted.
                    if (key != null) {
                        // With saveAsDictionary, the whole params dictionary is stored as XML
                        // under the key; otherwise only the index is stored as an int.
                        if (adapter.params.getBoolean("saveAsDictionary")) {
                            AppPreferences.putXml(key, adapter.params);
                        }
                        else {
                            AppPreferences.putInt(index, key);
                        }
                    }
                    // Listeners registered for the "ChoiceListController" key receive the extras
                    // with the index and the defaultKey.
                    adapter.dialog.getParentFragmentManager().setFragmentResult("ChoiceListController", adapter.dialog.extras);
                }
                adapter.dialog.dismiss();
                return;

            // ---- Select a map …
            default:
                ((ActionListener)this.holder).setMap(this.index);
        }
    }
}
