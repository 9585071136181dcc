/*
 * Binds one contact into a compact list row: a name, the opening hours for the current moment, a
 * picture and up to three contact-method icon buttons. The constructor inflates the row and looks
 * up its views. It makes the holder the click listener of the accessory and all three method
 * buttons, while the picture gets a HolderClickListener of kind 3. bind reads the contact
 * dictionary for an IndexPath from the controller and fills those views, so it must run for every
 * position the holder is reused for.
 */
package com.welriria.apis;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welriria.SNOWKING.R;

import java.util.ArrayList;
import java.util.Date;

import app.core.ConfigUtils;
import app.core.ContactHelper;
import model.ConfigDictionary;

public final class ContactHybridHolder extends BaseRowHolder {
    public final ContactViewController controller;
    public final ImageButton accessory;
    /**
     * Fixed at three slots; bind fills them in KEYS order, and the tag on each visible one holds
     * the contact key it stands for.
     */
    public final ImageButton[] methodButtons;
    public final ImageView image;
    public final TextView title;
    public final TextView hours;
    /** The row's view (the holder's itemView). */
    private final View cellView = itemView;

    public ContactHybridHolder(ContactViewController controller) {
        super(controller, controller.vInflater.inflate(R.layout.listrow_contact_hybrid, controller.recyclerView, false));
        this.controller = controller;
        this.methodButtons = new ImageButton[3];
        this.image = (ImageView) this.cellView.findViewById(R.id.image);
        this.title = (TextView) this.cellView.findViewById(R.id.title);
        this.hours = (TextView) this.cellView.findViewById(R.id.hours);
        this.accessory = (ImageButton) this.cellView.findViewById(R.id.cellImageAccessory);
        this.accessory.setOnClickListener(this);
        this.methodButtons[0] = (ImageButton) this.cellView.findViewById(R.id.b0);
        this.methodButtons[1] = (ImageButton) this.cellView.findViewById(R.id.b1);
        this.methodButtons[2] = (ImageButton) this.cellView.findViewById(R.id.b2);
        int i = 0;
        while (i < 3) {
            this.methodButtons[i].setOnClickListener(this);
            i++;
        }
        setItemEnabled(false);
        this.image.setOnClickListener(new HolderClickListener(this, 3));
        // The opaque background is set only when the controller asks for it; otherwise the
        // layout's own background is kept.
        if (controller.prefersOpaqueCells) {
            this.cellView.setBackgroundResource(R.drawable.background_listitem_opaque);
        }
    }

    @Override
    public final void bind(IndexPath sectionRow) {
        ConfigDictionary contact = ContactViewController.getDictionaryForSectionRow(this.controller, sectionRow);
        String name = contact.getString("name");
        String displayName = ConfigUtils.formatName(name);
        this.title.setText(displayName);
        String hoursText = ContactHelper.getInstance().formatHours(contact, new Date());
        this.hours.setText(hoursText);
        // A fresh IndexPath copy of the row position goes to the loader with the image URL, and
        // whatever bitmap it returns is set at once.
        Bitmap bitmap = ContactHelper.getInstance().loadImage(contact.getString("imageUrl"), 0, new IndexPath(sectionRow));
        this.image.setImageBitmap(bitmap);
        String[] keys = ContactHelper.KEYS;
        int length = keys.length;
        int keyPos = 0;
        int buttonCount = 0;
        // iconIndex advances with keyPos on every pass, so ICON_IDS must line up index for index
        // with KEYS, whether or not a key is present.
        int iconIndex = 0;
        while (keyPos < length) {
            String key = keys[keyPos];
            // Stops after three matches; a contact with five known keys shows only the first three
            // in KEYS order.
            if (buttonCount >= 3) {
                break;
            }
            if (contact.map.containsKey(key)) {
                this.methodButtons[buttonCount].setImageResource(ContactHelper.ICON_IDS[iconIndex]);
                this.methodButtons[buttonCount].setTag(key);
                this.methodButtons[buttonCount].setVisibility(View.VISIBLE);
                buttonCount++;
            }
            iconIndex++;
            keyPos++;
        }
        // Hide leftover buttons so a recycled holder doesn't keep buttons from an earlier row.
        for (; buttonCount < 3; buttonCount++) {
            this.methodButtons[buttonCount].setVisibility(View.GONE);
        }
        // Counts how many of the controller's master keys the contact has; only a count above one
        // reveals the accessory, so one matching key keeps it hidden and two show it.
        ArrayList masterKeys = ContactViewController.getMasterKeys(this.controller);
        int size = masterKeys.size();
        int matchCount = 0;
        int i = 0;
        while (i < size) {
            Object key = masterKeys.get(i);
            i++;
            if (contact.map.containsKey(key)) {
                matchCount++;
            }
        }
        this.accessory.setVisibility(matchCount > 1 ? View.VISIBLE : View.GONE);
    }
}
