/*
 * Detail list for one contact dictionary. onCreate keeps, in detailKeys order, each key whose
 * value is present and is not an empty StringValue, and that list makes up the rows of the single
 * section. Each row's view type is its own index, so holderForType looks the key back up to pick
 * the holder kind. Tapping any row opens a map view for the contact.
 */
package com.welriria.apis;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import model.StringValue;
import model.JsonValue;
import model.ConfigDictionary;

import java.util.ArrayList;

public final class ContactAdapter extends BaseListFragment
{
    public boolean hasExtras;
    /**
     * The trailing null is the stop marker for the loop in onCreate, so new keys must be placed
     * before it.
     */
    public static final String[] detailKeys;
    public final ArrayList<String> visibleRows;
    public final ConfigDictionary contact;
    
    static {
        detailKeys = new String[] { "hasPath", "hf_slope", "he_difficulty", "ha_elevation", "hb_verticalRise", "hc_miles", "hd_minutes", "hz_description", null };
    }
    
    public ContactAdapter(final ConfigDictionary contact) {
        this.visibleRows = new ArrayList<String>(6);
        this.contact = contact;
    }
    
    @Override
    public BaseRowHolder holderForType(final int n) {
        // n is a row index, because viewTypeAt returns the row. Example: if only hasPath and
        // hz_description are kept, view type 1 maps to hz_description and gets an InfoViewHolder.
        final String str = this.visibleRows.get(n);
        if (str.equals("hz_description")) {
            return new InfoViewHolder(this, 2);
        }
        if (str.equals("hf_slope")) {
            return new DetailRowViewHolder(this, 3);
        }
        return new DetailRowHolder(this, 4);
    }
    
    @Override
    public int numberOfRowsInSection(final int n) {
        return this.visibleRows.size();
    }
    
    @Override
    public int numberOfSections() {
        return 1;
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        for (int n = 0; ContactAdapter.detailKeys[n] != null; ++n) {
            final JsonValue value = this.contact.get(ContactAdapter.detailKeys[n]);
            // A StringValue value is skipped when its text is empty. Any other value that is
            // present adds its row.
            if (value != null && (!(value instanceof StringValue) || !value.toString().isEmpty())) {
                this.visibleRows.add(ContactAdapter.detailKeys[n]);
            }
        }
    }
    
    @Override
    public void tappedAt(final IndexPath indexPath) {
        final ConfigDictionary contact = this.contact;
        final Fragment instance = MapScrollViewController.newInstance(contact, 1);
        instance.getArguments().putString("pageTitle", contact.getString("name"));
        this.host.pushFragment(instance);
    }
    
    @Override
    public int viewTypeAt(final IndexPath indexPath) {
        return indexPath.row;
    }
}
