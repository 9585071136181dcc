/*
 * Lists events from EventsManager, one section per entry in its sections array and one row per
 * item in that entry's events array. The cell type is read once from the manager's eventsData. A
 * tap opens a digest page, a plain description page or an EventAdapter detail screen, depending on
 * the section and the event's fields.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;

import app.core.EventsManager;
import app.core.ResortApp;
import model.ConfigDictionary;
import model.JsonArray;

public class EventViewController extends BaseListFragment
{
	private final int CELLTYPE_SIMPLE = 0;
	private final int CELLTYPE_HYBRID = 1;
	
	/**
	 * Set in onCreate; any cellType other than eventHybrid falls back to the simple row holder.
	 */
	private int cellType;
	
	/**
	 * Looks up the section dictionary, then its events array, then the row. It reads the manager's
	 * current sections, so the index must match the counts last reported.
	 */
	public model.ConfigDictionary dictionaryForSectionRow(IndexPath indexPath)
	{
		EventsManager em = EventsManager.getInstance();
		
		model.ConfigDictionary sDict = (model.ConfigDictionary)em.sections.get(indexPath.section);
		model.JsonArray list = ((model.JsonArray)sDict.get("events"));
		model.ConfigDictionary dict = (model.ConfigDictionary)list.get(indexPath.row);
		
		return dict;
	}
	
	public static EventViewController newInstance(model.ConfigDictionary dictionary)
	{
		EventViewController instance = new EventViewController();
		return instance;
	}

	private final BroadcastReceiver receiver = new ControllerBroadcastReceiver(this, 8);
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		lFilter = new IntentFilter(EventsManager.eventsUpdatedAction);
		lFilter.addAction(EventsManager.eventImageLoadedAction);
		lReceiver = receiver;
		
		configureFromDictionary(EventsManager.getInstance().eventsData);
		
		cellType = "eventHybrid".equals(EventsManager.getInstance().eventsData.getString("cellType"))? CELLTYPE_HYBRID:CELLTYPE_SIMPLE;
	}
	
	@Override
	public BaseRowHolder holderForType(int viewType)
	{
		if (cellType == CELLTYPE_HYBRID)
			return new EventRowHolder(this);
		
		return new DetailRowViewHolder(this, 1);
	}
	
	@Override
	public int numberOfSections() 
	{
		return EventsManager.getInstance().sections.items.size();
	}

	@Override
	public int numberOfRowsInSection(int section)
	{
		EventsManager em = EventsManager.getInstance();
		
		return ((model.JsonArray)((model.ConfigDictionary)em.sections.get(section)).get("events")).items.size();
	}

	@Override
	public String titleForHeaderInSection(int section) 
	{
		EventsManager em = EventsManager.getInstance();

		return ((model.ConfigDictionary)em.sections.get(section)).getString("sectionTitle");
	}

	@Override
	public void tappedAt(IndexPath indexPath) 
	{
		EventsManager em = EventsManager.getInstance();

		model.ConfigDictionary digest = (model.ConfigDictionary)em.eventsData.get("eventDigest");
		// When eventsData has an eventDigest, every row in section 0 opens the digest url instead
		// of an event.
		if (digest != null && indexPath.section == 0)
		{
			host.showFragment(WebViewController.newInstance(digest.getString("url"), digest.getString("title")));
			return;
		}
		
		model.ConfigDictionary event = dictionaryForSectionRow(indexPath);
		
		// An event with no link, detail or image has nothing more to show, so its description goes
		// straight into a web view titled with the event title.
		if (event.get("eventLink") == null && event.get("eventDetail") == null && event.get("eventImageURL") == null)
		{
			host.showFragment(WebViewController.newInstanceWithString(event.getString("eventDescription"),
					event.getString("eventTitle")));
		}
		else
        {
            EventAdapter eventAdapter = new EventAdapter(event);
		    // The detail screen is titled with the event's display date.
		    eventAdapter.args.putString("pageTitle", event.getString("eventDisplayDate"));
        	host.showFragment(eventAdapter);
        }
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		ResortApp.logScreenView("Events & Deals", "Events");
	}

	@Override
	public void onPause()
	{
		// Passes null to showSpinner before pausing.
		ResortApp.showSpinner(null);
		super.onPause();
	}
}
