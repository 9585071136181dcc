/*
 * Backs a single-choice list dialog. Each row shows one entry of the "values" dictionary held in
 * the shared params, with a check box that is ticked only for the entry whose position equals the
 * params "state". Rows come from one layout and are reused through a holder kept in the view tag.
 * Each box click goes to a ChoiceClickListener bound to that row's position.
 */
package com.welriria.apis;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import model.ConfigDictionary;

import com.welriria.SNOWKING.R;

public final class CheckListAdapter extends BaseAdapter {

    public final ConfigDictionary params;
    public final ListDialogFragment dialog;
    public final LayoutInflater inflater;

    public CheckListAdapter(final ListDialogFragment dialog, final ConfigDictionary params) {
        this.dialog = dialog;
        this.params = params;
        this.inflater = LayoutInflater.from(dialog.activity);
    }

    @Override
    public final int getCount() {
        // The entry count is the size of the nested "values" dictionary, whose entries are read
        // back by the decimal position keys "0", "1" and so on.
        return ((ConfigDictionary)this.params.get("values")).map.size();
    }

    @Override
    public final Object getItem(final int i) {
        // Items are identified by position alone; getView reads each title itself rather than
        // through this value.
        return i;
    }

    @Override
    public final long getItemId(final int i) {
        return (long)i;
    }

    @Override
    public final int getViewTypeCount() {
        return 1;
    }

    @Override
    public final View getView(int i, View convertView, ViewGroup parent) {
        // Position 2 becomes key "2", the key used to read that row's title from "values".
        String key = Integer.toString(i);
        CheckableRowHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.listrow_rundetailcheck, parent, false);
            holder = new CheckableRowHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.row1Text);

            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            convertView.setTag(holder);
        }
        else
            holder = (CheckableRowHolder)convertView.getTag();
        // a recycled row's box reports the position it shows now
        holder.checkBox.setOnClickListener(new ChoiceClickListener(this, i, 0));

        holder.titleView.setText(((ConfigDictionary)this.params.get("values")).getString(key));
        // Only one row can match: with "state" 2, row 2 is ticked and every other row is cleared,
        // which also resets boxes on recycled rows.
        holder.checkBox.setChecked(this.params.getInt("state") == i);

        return convertView;
    }
}
