package com.welriria.apis;

import android.os.Bundle;

import app.core.ConfigUtils;
import app.core.EventsManager;
import app.core.ResortApp;
import model.JsonArray;
import model.ConfigDictionary;

public class AcknowledgementsViewController extends BaseListFragment {

	public JsonArray acknowledgements;
    
    

	  
	  // Basic controller lifecycle
    	  
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// read in the list of acknowledgements and licenses
		acknowledgements = (JsonArray) ConfigUtils.loadConfig(null, "Acknowledgements");
		
		// don't show ical4k if we don't use ical4k
		int i = acknowledgements.items.size();
		// Walks from the last index down, so removing entry i never shifts an entry still to be
		// visited; an entry whose check throws (no name, or not a dictionary) is kept.
		while (--i >= 0) {
			try {
				if (((ConfigDictionary)acknowledgements.get(i)).getString("name").equals("ical4k")
						&& EventsManager.getInstance().eventsData.getString("eventTypeICS") == null)
					acknowledgements.remove(i);
			} catch (Exception e) {
				// ignore
			}
		}
	  }


	  @Override
	  public void onStart() {
		super.onStart();
		ResortApp.logScreenView("Action", args.getString("pageTitle"));
	  }

	  
	  // List rows

	  @Override
	  public int numberOfSections() {
		  return 1;
	  }

	  @Override
	  public int numberOfRowsInSection(int section) {
		  // Counts the array after the ical4k filtering in onCreate, so the removed entry gets no
		  // row.
		  return acknowledgements.items.size();
	  }

	  @Override
	  public void tappedAt(IndexPath ip) {
	  }

	  @Override
	  public void tappedAccessoryAt(IndexPath ip) {
		ConfigDictionary dictionary = (ConfigDictionary) acknowledgements.get(ip.row);
		
		String licenseName = String.valueOf(dictionary.get("licenseType"));
		// A licenseType of "MIT" reads the asset "license/MIT.txt"; a missing value becomes the
		// text "null" through String.valueOf, giving "license/null.txt".
		licenseName = "license/" + licenseName + ".txt";
		  
		WebViewController licensePage = WebViewController.newInstanceWithString(
				dictionary.get("copyright")
				+ ConfigUtils.readAsset(licenseName)
				+ "<p>" + dictionary.get("url"), dictionary.getString("name"));  

		host.showFragment(licensePage);
	  }

	@Override
	  public BaseRowHolder holderForType(int typeIndex) {
		return new ListCellHolder(this, 0);
	  }
  
}
