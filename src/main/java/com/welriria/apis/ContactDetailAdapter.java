/*
 * Lists contacts as sections, one per contact dictionary. Each section's rows are the filter keys
 * that have a non-empty value in that contact. The constructor builds the per-section key lists
 * once. Row counts, keyAt, viewTypeAt and tappedAt all read those lists, so sections must stay
 * index-aligned with contacts.items. Each key picks a row view type, and a tap passes the key and
 * its contact to ContactHelper.
 */
package com.welriria.apis;

import android.content.IntentFilter;
import android.os.Bundle;

import app.core.ConfigUtils;
import app.core.ContactHelper;
import app.core.ResortApp;
import model.ConfigDictionary;
import model.JsonArray;

import java.util.ArrayList;

public final class ContactDetailAdapter extends BaseListFragment {
	public final JsonArray contacts;
	public final ArrayList sections;
	public final ControllerBroadcastReceiver receiver;

	public ContactDetailAdapter(JsonArray contacts, ArrayList filterSet) {
		this.sections = new ArrayList(6);
		this.receiver = new ControllerBroadcastReceiver(this, 5);
		this.contacts = contacts;

		// Every contact adds a section even when none of its keys survive, so section i always
		// matches contact i. Example: filterSet [phone, email] and a contact with phone set and
		// email empty gives the section [phone].
		for (Object item: contacts.items) {
			final ConfigDictionary dict = (ConfigDictionary)item;
			final ArrayList section = new ArrayList(9);

			for (Object field: filterSet) {
				final String key = (String)field;
				final String value = dict.getString(key);
				if (value == null || value.isEmpty())
					continue;
				section.add(key);
			}
			sections.add(section);
		}
	}

	@Override
	public BaseRowHolder holderForType(int type) {
		if (type == 0)
			return new CellImageBinder(this, 1);
		if (type == 1)
			return new HoursViewHolder(this, 1);
		if (type == 2)
			return new HoursViewHolder(this, 0);
		return new DetailRowViewHolder(this, 0);
	}

	public String keyAt(IndexPath indexPath) {
		return (String)((ArrayList)sections.get(indexPath.section)).get(indexPath.row);
	}

	@Override
	public int numberOfRowsInSection(int section) {
		return ((ArrayList)sections.get(section)).size();
	}

	@Override
	public int numberOfSections() {
		return contacts.items.size();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// lFilter and lReceiver are set here for the base class to use with
		// contactImageLoadedAction.
		lFilter = new IntentFilter(ContactHelper.contactImageLoadedAction);
		lReceiver = this.receiver;
		showFirstHeader = true;
	}

	@Override
	public void onStart() {
		super.onStart();

		// A screen_view event is logged only when exactly one contact is shown, and it names that
		// contact by its formatted header title.
		if (contacts.items.size() == 1) {
			final String contactName = titleForHeaderInSection(0);
			final Bundle event = new Bundle(3);
			event.putString("screen_class", "Contact");
			event.putString("screen_name", "Contact Detail");
			event.putString("app_contact_name", contactName);
			ResortApp.logEvent(event, "screen_view");
		}
	}

	@Override
	public void tappedAt(IndexPath at) {
		ContactHelper.getInstance().launch(keyAt(at), (ConfigDictionary)contacts.get(at.section), host);
	}

	@Override
	public String titleForHeaderInSection(int section) {
		return ConfigUtils.formatTitle(((ConfigDictionary)contacts.get(section)).getString("name"));
	}

	@Override
	public int viewTypeAt(IndexPath at) {
		final String key = keyAt(at);
		if (key.equals("imageUrl") || key.equals("image"))
			return 0;
		if (key.equals("z_detail"))
			return 1;
		if (key.equals("hoursOfOperation"))
			return 2;
		return 3;
	}
}
