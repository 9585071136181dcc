/*
 * Single-section detail screen for one event dictionary. numberOfRowsInSection lays out an
 * optional image row, the detail row that is always there and an optional link row, and stores
 * their positions. View types are row indexes, and holderForType compares them with those stored
 * positions, so it depends on the row count having been computed first. onCreate also gives the
 * base class a filter and receiver for the event-image-loaded broadcast. Tapping any row opens the
 * event's link, or its detail text, in a web view.
 */
package com.welriria.apis;

import android.content.IntentFilter;
import android.os.Bundle;

import app.core.EventsManager;
import app.core.ResortApp;
import model.ConfigDictionary;

public final class EventAdapter extends BaseListFragment
{
    public int imageRowIndex;
    public int detailRowIndex;
    public int linkRowIndex;
    public final ControllerBroadcastReceiver eventReceiver;
    public final ConfigDictionary event;
    
    public EventAdapter(final ConfigDictionary event) {
        this.eventReceiver = new ControllerBroadcastReceiver(this, 7);
        this.event = event;
    }
    
    @Override
    public BaseRowHolder holderForType(final int viewType) {
        if (viewType == this.imageRowIndex) {
            return new CellImageBinder(this, 3);
        }
        if (viewType == this.detailRowIndex) {
            return new InfoViewHolder(this, 1);
        }
        if (viewType == this.linkRowIndex) {
            return new SeparatorOrInfoCell(this, 1);
        }
        return null;
    }
    
    @Override
    public int numberOfRowsInSection(final int section) {
        // Example: with eventImageURL and eventLink present, the image is row 0, the detail row 1
        // and the link row 2, for 3 rows. With no image, link or detail, the detail row is row 0
        // and there is 1 row.
        int row = 0;
        final ConfigDictionary event = this.event;
        if (event.get("eventImageURL") != null) {
            this.imageRowIndex = row;
            ++row;
        }
        this.detailRowIndex = row;
        int rowCount = row + 1;
        if (event.get("eventLink") != null || event.get("eventDetail") != null) {
            this.linkRowIndex = rowCount;
            ++rowCount;
        }
        return rowCount;
    }
    
    @Override
    public int numberOfSections() {
        return 1;
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.lFilter = new IntentFilter(EventsManager.eventImageLoadedAction);
        this.lReceiver = this.eventReceiver;
        this.showFirstHeader = true;
        // -1 matches no row index, so until numberOfRowsInSection has run, holderForType returns
        // null for every type.
        final int n = -1;
        this.linkRowIndex = n;
        this.detailRowIndex = n;
        this.imageRowIndex = n;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        ResortApp.logScreenView("Events & Deals", "Event: " + this.event.getString("eventTitle"));
    }
    
    @Override
    public void tappedAt(final IndexPath indexPath) {
        final ConfigDictionary event = this.event;
        final String link = event.getString("eventLink");
        final String title = event.getString("eventTitle");
        WebViewController webViewController;
        // When both are present, the link wins over the detail text.
        if (link != null) {
            webViewController = WebViewController.newInstance(link, title);
        }
        else {
            webViewController = WebViewController.newInstanceWithString(event.getString("eventDetail"), title);
        }
        this.host.pushFragment(webViewController);
    }
    
    @Override
    public String titleForHeaderInSection(final int section) {
        return this.event.getString("eventTitle");
    }
    
    @Override
    public int viewTypeAt(final IndexPath indexPath) {
        return indexPath.row;
    }
}
