/*
 * Binds a label and detail subtitle cell whose content depends on mode: 0 shows contact detail
 * keys, 1 shows events, 2 shows lift status, and any other value shows single contact fields. The
 * controller is cast to the adapter class that matches the mode, so a mismatched pair fails with a
 * ClassCastException.
 */
package com.welriria.apis;

import android.widget.ImageView;
import android.widget.TextView;

import app.core.ConfigUtils;
import app.core.EventsManager;
import app.core.LiftStatus;
import app.core.ResortApp;
import model.ConfigDictionary;

import com.welriria.SNOWKING.R;

public final class DetailRowViewHolder extends SubtitleCellHolder {

    /**
     * Picks the data source and the cast applied to controller in bind.
     */
    public final int mode;
    public final BaseListFragment controller;

	public DetailRowViewHolder(BaseListFragment controller, int mode) {
		super(controller);
        this.mode = mode;
        this.controller = controller;
	}

	@Override
	public final void bind(IndexPath ip) {
        switch (mode) {
            case 0: {
                ContactDetailAdapter contactAdapter = (ContactDetailAdapter) controller;
                ConfigDictionary entry = (ConfigDictionary) contactAdapter.contacts.get(ip.section);
                // The key names the contact field shown in this row. A key matching no branch
                // below leaves the label and detail text from the previous binding.
                String key = contactAdapter.keyAt(ip);
                TextView detailView = this.detailView;
                TextView labelView = this.labelView;
                if (key.equals("number")) {
                    labelView.setText("Phone.");
                    detailView.setText(entry.getString(key) + ".  Tap to place a call");
                } else if (key.equals("sms")) {
                    labelView.setText("Text Message");
                    detailView.setText(entry.getString(key) + ".  Tap to send message");
                } else if (key.equals("mailto")) {
                    labelView.setText("Email");
                    detailView.setText(entry.getString(key));
                } else if (key.equals("url")) {
                    labelView.setText("Web");
                    detailView.setText("Go to web page");
                } else if (key.equals("online_ordering")) {
                    labelView.setText("Order Online");
                    detailView.setText("Place Your Order");
                } else if (key.equals("rect")) {
                    labelView.setText("Map");
                    detailView.setText("See location on base area map");
                } else if (key.equals("z_reservations")) {
                    labelView.setText("Reservations");
                    detailView.setText("Make a reservation");
                } else if (key.equals("menu")) {
                    labelView.setText(entry.getString("title"));
                    // An empty menu title falls back to the localized "menu" string.
                    if (labelView.getText().length() == 0) {
                        labelView.setText(contactAdapter.getString(R.string.menu));
                    }
                    detailView.setText(null);
                } else if (key.equals("placeId")) {
                    labelView.setText("Google Maps");
                    detailView.setText("Get directions from your current location");
                }

                // phone and message rows stay disabled where calls are not possible
                setItemEnabled(!ResortApp.noTelephony || !key.equals("number") && !key.equals("sms"));
                break;
            }
            case 1: {
                EventViewController eventViewController = (EventViewController) controller;
                ConfigDictionary event = eventViewController.dictionaryForSectionRow(ip);
                // The events data's "titleFirst" flag decides whether the title or the date goes
                // on the upper line.
                boolean titleFirst = EventsManager.getInstance().eventsData.getBoolean("titleFirst");
                TextView labelView = this.labelView;
                TextView detailView = this.detailView;
                if (titleFirst) {
                    labelView.setText(event.getString("eventTitle"));
                    detailView.setText(event.getString("eventDisplayDate"));
                } else {
                    labelView.setText(event.getString("eventDisplayDate"));
                    detailView.setText(event.getString("eventTitle"));
                }
                break;
            }
            case 2: {
                LiftsViewController liftsViewController = (LiftsViewController) controller;
                ConfigDictionary lift = liftsViewController.dictionaryForSectionRow(ip);
                int liftImage = lift.getInt("liftImage");
                int status = lift.getInt("status");

                ImageView iconView = this.iconView;

                // liftImage is a drawable resource id, and zero or below clears the icon. status
                // indexes LiftStatus.statusColors and LiftStatus.statusNames, so it must stay within
                // both.
                if (liftImage > 0) {
                    iconView.setImageDrawable(ResortApp.instance.getDrawable(liftImage));
                    iconView.setColorFilter(LiftStatus.statusColors[status]);
                    iconView.setPadding(10, 10, 20, 10);
                }
                else {
                    iconView.setImageBitmap(null);
                }

                String name = ConfigUtils.cleanName(lift.getString("name"));
                this.labelView.setText(name);

                StringBuilder sb = new StringBuilder();
                // The detail starts with the difficulty if present, else the status name.
                if (lift.get("difficulty") != null) {
                    sb.append(lift.getString("difficulty"));
                } else {
                    sb.append(LiftStatus.statusNames[status]);
                }

                // "liftHours" is used when that key exists, otherwise "times".
                String hours = lift.getString(lift.get("liftHours") == null ? "times" : "liftHours");
                if (hours != null && !hours.isEmpty()) {
                    // Status 1 appends the hours plainly and then any wait time. Status 0 or 5
                    // wraps the hours in parentheses. Difficulty "Easy", status 1, hours "9-4" and
                    // wait "5 min" give "Easy 9-4.  5 min wait".
                    if (status == 1) {
                        sb.append(" ".concat(hours));
                    } else if (status == 0 || status == 5) {
                        sb.append(" (Hours " + hours + ")");
                    }
                }

                if (status == 1) {
                    String waitTime = lift.getString("waitTime");
                    if (waitTime != null) {
                        sb.append(".  " + waitTime + " wait");
                    }
                }

                // A non-empty lift message is appended after a period.
                if (lift.get("liftMessage") != null) {
                    String message = lift.getString("liftMessage");
                    if (!message.isEmpty()) {
                        sb.append(". ".concat(message));
                    }
                }

                // a lift row is selectable when it can be shown on a map or web page
                setItemEnabled(lift.get("coordinates") != null || lift.get("url") != null);
                this.detailView.setText(sb);
                break;
            }
            default: {
                ContactAdapter contactAdapter = (ContactAdapter) controller;
                // visibleRows maps each row position to the contact key it displays.
                String key = (String) contactAdapter.visibleRows.get(ip.row);
                // Only "hf_slope" gets its own label. Other keys keep the label already in the
                // cell.
                if(key.equals("hf_slope")) {
                    labelView.setText("Gradient");
                }
                String value = contactAdapter.contact.getString(key);
                detailView.setText(value);
                // Single contact field rows are never selectable.
                setItemEnabled(false);
                break;
            }
        }
    }
}
