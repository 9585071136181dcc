/*
 * Binds one list row for one of several screens, chosen by the mode fixed at construction, and
 * casts its owner to the matching controller type. Mode 1 draws a contact method row and mode 0 an
 * acknowledgement row. Every other mode, 2 included, leaves the switch and draws a conditions row
 * from ConditionsManager's display values. Label, icon and accessory views are inherited fields,
 * and the accessory gets this holder as its click listener when a "more" button is shown.
 */
package com.welriria.apis;

import android.widget.ImageView;

import com.welriria.SNOWKING.R;

import java.util.HashMap;

import app.core.ConditionsManager;
import app.core.ConfigUtils;
import model.ConfigDictionary;

public final class ListCellHolder extends SimpleCellHolder {

	public final int mode;
	public final BaseListFragment owner;

	public ListCellHolder( BaseListFragment controller, int cellMode ) {
		super(controller);
		this.mode = cellMode;
		this.owner = controller;
	}

	@Override
	public final void bind( IndexPath path ) {

		switch ( this.mode ) {

		case 1:
			{
			ContactViewController	controller = (ContactViewController)this.owner;
			ConfigDictionary				dict = ContactViewController.getDictionaryForSectionRow(controller, path);
			String					name = dict.getString("name");

			this.labelView.setText(ConfigUtils.formatName(name));

			// The accessory image is cleared first, so that only the multi-method case below shows
			// the more image.
			this.accessoryView.setImageBitmap(null);

			int		resource;
			HashMap	content = dict.map;

			// A dictionary holding a "number" key gets the phone icon and any other gets the sms
			// icon, tinted with the controller's default color.
			resource = content.containsKey("number") ?  R.drawable.phone :  R.drawable.sms;

			this.iconView.setImageResource(resource);
			this.iconView.setColorFilter(controller.defaultTintColor);

			if ( controller.prefersOpaqueCells )
				this.itemView.setBackgroundResource(R.drawable.background_listitem_opaque);

			BaseListFragment listOwner = this.owner;

			if ( !ContactViewController.isSuppressPhoneAlert((ContactViewController)listOwner) ) {

				// Counts the controller's master keys present in this contact; the second one
				// found installs the more button and stops the scan, so a contact with a single
				// key gets none.
				int	keyCount = 0;

				// Offer the "more" button only when several contact methods exist
				for ( Object key : ContactViewController.getMasterKeys((ContactViewController)listOwner) ) {

					if ( content.containsKey(key) ) {

						if ( ++keyCount > 1 ) {

							this.accessoryView.setOnClickListener(this);
							this.accessoryView.setImageDrawable(this.listController.moreImage);
							break;
						}
					}
				}
			}

			return;
			}

		case 2:
			break;

		case 0:{

			// The acknowledgement is picked from the controller's list by row alone; the section
			// is ignored.
			String value = ((ConfigDictionary)((AcknowledgementsViewController)this.owner).acknowledgements.get(path.row)).getString("name");

			this.labelView.setText(value);

				ImageView moreButton = this.accessoryView;

				moreButton.setOnClickListener(this);
				moreButton.setImageDrawable(this.listController.moreImage);

				// The row is marked not enabled while its accessory keeps its click listener.
				this.setItemEnabled(false);
			}

			return;

		default:
			break;
		}

		// Conditions rows: the section entry supplies a displayKey, whose display-value dictionary
		// holds a webItems array, and the row-th item's displayName becomes the label.
		Object entry = ConditionsViewController.getSections((ConditionsViewController)this.owner).get(path.section);
		String key = ((ConfigDictionary)entry).getString("displayKey");

			entry = ConditionsManager.getInstance().displayValues.getDictionary(key);
			entry = ((entry != null) ? ((ConfigDictionary)entry).getArray("webItems") : null).getDictionary(path.row);
			key = ((ConfigDictionary)entry).getString("displayName");

			this.labelView.setText(key);
	}
}
