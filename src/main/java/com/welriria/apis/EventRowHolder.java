/*
 * Row holder with two layouts chosen by viewType. Type 0 is an event list row built from an
 * EventViewController; type 1 is a conditions text-set row whose views are filled in through the
 * public fields. bind reads data for the IndexPath: from the controller's event dictionary for
 * type 0, or from the row-th entry of the textSets array in ConditionsManager's data for type 1.
 * The Object-typed fields hold different view types depending on viewType, so bind casts each one
 * to match.
 */
package com.welriria.apis;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.ConditionsManager;
import app.core.EventsManager;
import model.JsonArray;
import model.ConfigDictionary;

import com.welriria.SNOWKING.R;

/**
 * viewType 0 is an event list row filled by the second constructor. For viewType 1, the creator
 * must set stacks to RelativeLayout[], and pictureField and valueTextViews to TextView[], each
 * with at least 4 entries.
 */
public final class EventRowHolder extends BaseRowHolder
{
    // 0 = event row, 1 = conditions text-set row
    public final int viewType;
    /**
     * viewType 0: the EventViewController that supplies the event dictionaries.
     */
    public Object container;
    public Object pictureField;
    public TextView titleView;
    /**
     * viewType 0: the subtitle TextView.
     */
    public Object contentView;
    /** viewType 1: the four label/value stacks and their value views. */
    public RelativeLayout[] stacks;
    public TextView[] valueTextViews;
    
    public EventRowHolder(final BaseListFragment controller, final View view) {
        super(controller, view);
        this.viewType = 1;
    }
    
    public EventRowHolder(final EventViewController controller) {
        super(controller, controller.vInflater.inflate(R.layout.listrow_event_hybrid, controller.recyclerView, false));
        this.viewType = 0;
        this.container = controller;
        this.pictureField = (ImageView)this.itemView.findViewById(R.id.picture);
        this.titleView = (TextView)this.itemView.findViewById(R.id.title);
        this.contentView = (TextView)this.itemView.findViewById(R.id.subtitle);
    }
    
    @Override
    public final void bind(final IndexPath indexPath) {
        switch (this.viewType) {
            case 0: {
                final ConfigDictionary event = ((EventViewController)this.container).dictionaryForSectionRow(indexPath);
                // The titleFirst flag in the events data decides which of eventTitle and
                // eventDisplayDate goes in the title view and which goes in the subtitle.
                if (EventsManager.getInstance().eventsData.getBoolean("titleFirst")) {
                    this.titleView.setText(event.getString("eventTitle"));
                    ((TextView)this.contentView).setText(event.getString("eventDisplayDate"));
                }
                else {
                    this.titleView.setText(event.getString("eventDisplayDate"));
                    ((TextView)this.contentView).setText(event.getString("eventTitle"));
                }
                ((ImageView)this.pictureField).setImageBitmap(EventsManager.getInstance().loadEventImage(event.getString("eventImageURL"), 0, new IndexPath(indexPath)));
                return;
            }
            default: {
                final RelativeLayout[] rows = this.stacks;
                final TextView titleView = this.titleView;
                final ConfigDictionary map = (ConfigDictionary)ConditionsManager.getInstance().data.getArray("textSets").get(indexPath.row);
                final JsonArray items = map.getArray("items");
                final String title = map.getDictionary("title").getString("value");
                // A text set with no title value hides the title view, so it takes no space.
                if (title != null) {
                    titleView.setText(title);
                    titleView.setVisibility(View.VISIBLE);
                }
                else {
                    titleView.setVisibility(View.GONE);
                }
                int i = 0;
                // All four stacks are always visited. Items past the fourth are not shown, and
                // stacks past the last item are hidden. Example: with 2 items, stacks 0 and 1 are
                // shown and stacks 2 and 3 are hidden.
                while (i < 4) {
                    if (i < items.items.size()) {
                        final ConfigDictionary item = items.getDictionary(i);
                        rows[i].setVisibility(View.VISIBLE);
                        ((TextView[])this.pictureField)[i].setText(item.getString("displayName"));
                        this.valueTextViews[i].setText(item.getString("value"));
                    }
                    else {
                        rows[i].setVisibility(View.GONE);
                    }
                    ++i;
                }
                return;
            }
        }
    }
}
