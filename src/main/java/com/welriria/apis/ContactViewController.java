/*
 * Shows contact groups as a sectioned list, one section per group in the contactGroups array. That
 * array belongs to the dictionary ContactHelper loads for the propertyList argument, and only one
 * group is shown when a sectionIndex argument is given. onCreate reads cellType, collapsibleTable
 * and the keys list from that dictionary. cellType then picks the row holder, and masterKeys feeds
 * the detail screens opened by taps. A tap opens a url, a detail screen, or a phone or sms launch
 * through ContactHelper, in that order of preference, and the options menu can offer an emergency
 * button.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.core.ContactHelper;
import app.core.ResortApp;

import com.welriria.SNOWKING.R;

import java.util.ArrayList;
import model.ConfigDictionary;
import model.JsonArray;
import model.JsonValue;

public class ContactViewController extends BaseListFragment
{
	private model.ConfigDictionary masterDictionary;

	private String cellType;

	private model.JsonArray sections;

	private boolean hideEmergencyButton = false;
	
	private boolean suppressPhoneAlert = false;
	
	/**
	 * masterKeys holds the keys shown on detail screens; requiredKeys stays null for contactSimple
	 * cells.
	 */
	private ArrayList<String> masterKeys, requiredKeys;

	@Override
	public int headerTypeForSection(int section)
	{
		// Collapsible tables use the holder from headerForType; other tables use the base class
		// automatic header.
		if (collapsible)
			return USERBASEHEADER;

		return AUTOMATICHEADER;
	}

	@Override
	public BaseRowHolder holderForType(int viewType)
	{
		if ("contactImage".equals(cellType))
			return new CellImageBinder(this, 2);

		else if ("contactHybrid".equals(cellType))
			return new ContactHybridHolder(this);

		else if ("contactRich".equals(cellType))
			return new TrailRowHolder(this);

		else if ("contactSimple".equals(cellType))
			return new ListRowHolder(this);

		else return new ListCellHolder(this, 1);
	}

	@Override
	public BaseRowHolder headerForType(int viewType)
	{
		return new SectionHeaderHolder(this);
	}

	@Override
	public int numberOfRowsInSection(int section)
	{
		// A collapsed section reports no rows while keeping its header.
		if (collapsible && !collapsibleSections[section]) return 0;

		model.ConfigDictionary sDict = (model.ConfigDictionary)sections.get(section);

		return ((model.JsonArray)sDict.get("list")).items.size();
	}

	@Override
	public int numberOfSections()
	{
		return sections.items.size();
	}

	@Override
	public String titleForHeaderInSection(int section)
	{
		model.ConfigDictionary sDict = (model.ConfigDictionary)sections.get(section);

		return sDict.getString("section");
	}

	static public model.ConfigDictionary getMasterDictionary(ContactViewController cvc)
	{
		return cvc.masterDictionary;
	}

	static public ArrayList getMasterKeys(ContactViewController cvc)
	{
		return cvc.masterKeys;
	}

	static public ArrayList getRequiredKeys(ContactViewController cvc)
	{
		return cvc.requiredKeys;
	}

	static public boolean isSuppressPhoneAlert(ContactViewController cvc)
	{
		return cvc.suppressPhoneAlert;
	}

	/**
	 * Resolves a row through sections, the group's list array and then the row index, the same
	 * list that numberOfRowsInSection counts.
	 */
	private model.ConfigDictionary dictionaryForSectionRow(IndexPath indexPath)
	{
		model.ConfigDictionary sDict = (model.ConfigDictionary)sections.get(indexPath.section);
		model.JsonArray list = ((model.JsonArray)sDict.get("list"));
		model.ConfigDictionary dict = (model.ConfigDictionary)list.get(indexPath.row);

		return dict;
	}

	static public model.ConfigDictionary getDictionaryForSectionRow(ContactViewController cvc, IndexPath indexPath)
	{
		return cvc.dictionaryForSectionRow(indexPath);
	}

	public static ContactViewController newInstance(model.ConfigDictionary dictionary)
	{
		ContactViewController instance = new ContactViewController();
		instance.args.putString("propertyList", dictionary.getString("propertyList"));
		return instance;
	}

	private final BroadcastReceiver receiver = new ControllerBroadcastReceiver(this, 6);
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String propertyList = args.getString("propertyList");

		masterDictionary = ContactHelper.getInstance().load(propertyList);
		
		// The emergency button is hidden whenever a propertyList was passed, or when the
		// dictionary has any hideEmergencyButton value.
		if (propertyList != null || masterDictionary.getString("hideEmergencyButton") != null)
			hideEmergencyButton = true;
		
		cellType = masterDictionary.getString("cellType");
		collapsible = masterDictionary.getBoolean("collapsibleTable");
		
		lFilter = new IntentFilter(ContactHelper.contactsLoadedAction);
		
		// Every cell type except contactSimple also listens for contact image loads and requires
		// an imageUrl key.
		if (!"contactSimple".equals(cellType))
		{
			lFilter.addAction(ContactHelper.contactImageLoadedAction);
			
			requiredKeys = new ArrayList<String>(1);
			requiredKeys.add("imageUrl");
			
			if ("contactImage".equals(cellType) && !masterDictionary.getBoolean("contactSeparator"))
				showSeparator = false;
		}
		
		lReceiver = receiver;
		
		// When true, taps open the detail screen instead of launching a number or sms.
		suppressPhoneAlert = ResortApp.configLoaded || "contactImage".equals(cellType);
		
		masterKeys = new ArrayList<String>(9);
		
		// image cells show the image themselves, so its keys are left out of the details
		for (Object o : ((model.JsonArray)masterDictionary.get("keys")).items)
		{
			String key = ((model.JsonValue)o).toString();
			
			// Example: for contactImage cells, the keys name, imageUrl and phone give masterKeys
			// name and phone; other cell types keep all three.
			if (!"contactImage".equals(cellType) || (!key.equals("imageUrl") && !key.equals("image")))
				masterKeys.add(key);
		}
		
		model.JsonArray raw = (model.JsonArray)masterDictionary.get("contactGroups");

		// The default of -1 keeps all groups; a non-negative index wraps that one group in a new
		// single-item array.
		int sectionIndex = args.getInt("sectionIndex", -1);

		if (sectionIndex >= 0)
		{
			sections = new model.JsonArray(1);

			sections.add(raw.get(args.getInt("sectionIndex")));
		}
		else
			sections = raw;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		menu.clear();

		if (!hideEmergencyButton && ContactHelper.getInstance().getEmergencyContact() != null)
		{
			inflater.inflate(R.menu.emergency_main, menu);

			host.tintMenuIcons(menu, R.id.menu_emergency);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_emergency:
				host.showEmergencyDialog();
				break;
		}

		return true;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Labels the screen All when the dictionary has exactly one tag, and otherwise uses the
		// pageTitle argument.
		ResortApp.logScreenView("Contact", "Contacts: " + (masterDictionary.getArray("tags").items.size() == 1? "All":args.getString("pageTitle")));
	}

	@Override
	public void tappedAccessoryAt(IndexPath indexPath)
	{
		model.ConfigDictionary dictionary = dictionaryForSectionRow(indexPath);
		
		model.JsonArray list = new model.JsonArray(1);
		list.add(dictionary);
		
		host.showFragmentWithTitle(new ContactDetailAdapter(list, masterKeys), "Details");
	}

	@Override
	public void tappedAt(IndexPath indexPath)
	{
		model.ConfigDictionary dictionary = dictionaryForSectionRow(indexPath);

		String action = masterDictionary.getString("itemActionForTap");

		// A url action wins only when the row has a url; otherwise the tap falls through to the
		// checks below.
		if (action != null && action.equals("url"))
		{
			if (dictionary.getString("url") != null)
			{
				ContactHelper.getInstance().launch("url", dictionary, host);
				return;
			}
		}

		// Without the detail screen, a number is preferred over sms, and a row with neither does
		// nothing.
		if (suppressPhoneAlert)
		{
			model.JsonArray list = new model.JsonArray(1);
			list.add(dictionary);
			
			host.showFragmentWithTitle(new ContactDetailAdapter(list, masterKeys), "Details");
		}
		else if (dictionary.getString("number") != null)
			ContactHelper.getInstance().launch("number", dictionary, host);
		else if (dictionary.getString("sms") != null)
			ContactHelper.getInstance().launch("sms", dictionary, host);
	}

	@Override
	public void tappedButtonAt(IndexPath indexPath, String key)
	{
		// Key "100" first opens the detail screen; every key, "100" included, is then passed to
		// ContactHelper.launch with the row's dictionary.
		if (key.equals("100"))
		{
			tappedAccessoryAt(indexPath);
		}
		ContactHelper.getInstance().launch(key, dictionaryForSectionRow(indexPath), host);
	}

	/** The keys a row counts toward its details button: the master keys. */
	static public ArrayList getFilterKeys(ContactViewController cvc)
	{
		return cvc.masterKeys;
	}
}
