/*
 * Row holder for two list layouts: contact rows built for a ContactViewController and notification
 * rows built for a PushViewController, with the constructor used fixing viewType. Each constructor
 * inflates its layout, looks up the views and sends the action button, and for contacts six icon
 * buttons, to the inherited onClick. That onClick passes tagged buttons to tappedButtonAt and the
 * accessory id to tappedAccessoryAt. bind casts owner back to the controller type that matches
 * viewType to read the row's dictionary.
 */
package com.welriria.apis;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import app.core.ConfigUtils;
import app.core.ContactHelper;
import app.core.ResortApp;
import model.JsonValue;
import model.ConfigDictionary;

import com.welriria.SNOWKING.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

public final class ListRowHolder extends BaseRowHolder {

    // 0 = contact row, 1 = notification row
    public final int viewType;
    public final BaseListFragment owner;
    /**
     * An ImageButton[6] for contact rows; the message TextView for notification rows.
     */
    public final Object contentView;
    public final TextView titleView;
    public final TextView timeView;
    public final View actionButton;

    public ListRowHolder(final ContactViewController fragment) {
        super(fragment, fragment.vInflater.inflate(R.layout.listrow_contact_simple, fragment.recyclerView, false));
        this.viewType = 0;
        this.owner = fragment;
        this.contentView = new ImageButton[6];
        this.titleView = (TextView) itemView.findViewById(R.id.title);
        this.timeView = (TextView) itemView.findViewById(R.id.hours);
        this.actionButton = (ImageButton) itemView.findViewById(R.id.cellImageAccessory);
        this.actionButton.setOnClickListener(this);
        ((ImageButton[]) this.contentView)[0] = (ImageButton) itemView.findViewById(R.id.b0);
        ((ImageButton[]) this.contentView)[1] = (ImageButton) itemView.findViewById(R.id.b1);
        ((ImageButton[]) this.contentView)[2] = (ImageButton) itemView.findViewById(R.id.b2);
        ((ImageButton[]) this.contentView)[3] = (ImageButton) itemView.findViewById(R.id.b3);
        ((ImageButton[]) this.contentView)[4] = (ImageButton) itemView.findViewById(R.id.b4);
        ((ImageButton[]) this.contentView)[5] = (ImageButton) itemView.findViewById(R.id.b5);
        for (int n = 0; n < 6; ++n) {
            ((ImageButton[]) this.contentView)[n].setOnClickListener(this);
        }
        // With prefersOpaqueCells set, the row uses the opaque list-item background drawable.
        if (fragment.prefersOpaqueCells) {
            itemView.setBackgroundResource(R.drawable.background_listitem_opaque);
        }
        // Disables the row view itself, leaving the child buttons, which keep their own listeners,
        // as the tap targets.
        this.setItemEnabled(false);
    }

    public ListRowHolder(final PushViewController fragment) {
        super(fragment, fragment.vInflater.inflate(R.layout.listrow_notification, fragment.recyclerView, false));
        this.viewType = 1;
        this.owner = fragment;
        this.titleView = (TextView) itemView.findViewById(R.id.title);
        this.timeView = (TextView) itemView.findViewById(R.id.time);
        this.contentView = (TextView) itemView.findViewById(R.id.message);
        this.actionButton = (Button) itemView.findViewById(R.id.button);
        this.actionButton.setOnClickListener(this);
        this.setItemEnabled(false);
    }

    @Override
    public final void bind(final IndexPath path) {
        switch (this.viewType) {
            case 1: {
                final ConfigDictionary dict = ((PushViewController) this.owner).dictionaryForSectionRow(path);
                final String title = dict.getString("title");
                final TextView titleView = this.titleView;
                titleView.setText(title);
                titleView.setVisibility((title != null && title.length() != 0) ? View.VISIBLE : View.GONE);
                final String body = dict.getString("body");
                ((TextView) this.contentView).setText(body);
                this.actionButton.setVisibility((dict.getString("url") != null) ? View.VISIBLE : View.GONE);
                final DateFormat fmt = PushViewController.getTimeFormatter();
                final Date date = dict.getDate("date");
                final String strTime = fmt.format(date);
                this.timeView.setText(strTime);
                return;
            }
            default: {
                final ConfigDictionary dict = ContactViewController.getDictionaryForSectionRow((ContactViewController) this.owner, path);
                final HashMap<String, JsonValue> map = dict.map;
                final String strName = ConfigUtils.formatTitle(dict.getString("name"));
                this.titleView.setText(strName);
                // Hours are formatted against the time of binding, so the text changes only when
                // the row is bound again.
                final String strHours = ContactHelper.getInstance().formatHours(dict, new Date());
                this.timeView.setText(strHours);
                final String[] detailKeys = ContactHelper.KEYS;
                final int[] detailKeyIds = ContactHelper.ICON_IDS;
                final ImageButton[] buttons = (ImageButton[]) this.contentView;
                int filterKeyCount = 0;
                int nButton = 0;
                // Walks ContactHelper.KEYS in order and gives each key present in the contact the
                // next free button, with that key's icon and the key as its tag, so a tap reaches
                // tappedButtonAt with the key. It stops after six buttons. Example: if only the
                // third and fifth keys are present, they take buttons 0 and 1, and the loop below
                // hides buttons 2 to 5.
                for (int length = detailKeys.length, n = 0; n < length; ++n) {
                    if (nButton >= 6) {
                        break;
                    }
                    final String key = detailKeys[n];
                    if (map.containsKey(key)) {
                        // ICON_IDS is read with the same index as detailKeys, so the two arrays
                        // must stay parallel.
                        final int nImageId = detailKeyIds[n];
                        final Drawable image = ResortApp.resources.getDrawable(nImageId);
                        buttons[nButton].setImageDrawable(image);
                        buttons[nButton].setTag(key);
                        buttons[nButton].setVisibility(View.VISIBLE);
                        ++nButton;
                    }
                }
                // Hides the unused buttons. This is needed because holders are reused and may
                // still show buttons left from an earlier contact.
                while (nButton < 6) {
                    buttons[nButton].setVisibility(View.GONE);
                    ++nButton;
                }
                // Counts how many of the controller's filter keys the contact has. The accessory
                // button appears only for two or more, so one matching key keeps it hidden.
                for (final Object key : ContactViewController.getFilterKeys((ContactViewController) this.owner)) {
                    if (map.containsKey(key)) {
                        ++filterKeyCount;
                    }
                }
                this.actionButton.setVisibility((filterKeyCount > 1) ? View.VISIBLE : View.GONE);
                break;
            }
        }
    }
}
