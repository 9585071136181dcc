/*
 * Click handler for the village screen's tag buttons. It marks only the clicked button as
 * selected, stores the matching tag key under showContactsTag in AppPreferences, then has the
 * scroll controller reconfigure its contact display and redraw the map.
 */
package com.welriria.apis;

import android.view.View;
import android.widget.Button;

import app.core.AppPreferences;

import java.util.ArrayList;

public final class VillageTagClickListener implements View.OnClickListener
{
    public final ArrayList<String> tagKeys;
    public final View root;
    public final VillageScrollViewController scrollController;
    
    public VillageTagClickListener(final VillageScrollViewController scrollController, final View root, final ArrayList<String> tagKeys) {
        this.scrollController = scrollController;
        this.root = root;
        this.tagKeys = tagKeys;
    }
    
    @Override
    public void onClick(final View view) {
        int n = 0;
        final int[] ids = VillageScrollViewController.getTagButtonIds();
        // n advances with i, so tagKeys must follow the order of getTagButtonIds; clicking the
        // third button stores tagKeys.get(2). A view that matches no id clears every selection and
        // stores nothing.
        for (int length = ids.length, i = 0; i < length; ++i, ++n) {
            final View button = (Button)this.root.findViewById(ids[i]);
            if (button.getId() == view.getId()) {
                button.setSelected(true);
                AppPreferences.putString("showContactsTag", this.tagKeys.get(n));
            }
            else {
                button.setSelected(false);
            }
        }
        this.scrollController.configureContactDisplay();
        this.scrollController.mapView.invalidate();
    }
}
