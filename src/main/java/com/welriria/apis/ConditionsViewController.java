/*
 * Builds the conditions report as a sectioned list driven by an array of cell dictionaries. The
 * cells come from a property list passed in the arguments, or else from the ConditionsManager
 * config. Each cell's reportType number picks the section's row holder, and it also decides where
 * the row count and header timestamp come from in the ConditionsManager or LiftStatus data.
 * onCreate must run first, because every list callback reads sections. Taps act only in web list
 * and video sections, opening the tapped item's url in a WebViewController, and the refresh menu
 * item asks ConditionsManager to reload.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.ConditionsManager;
import app.core.ConfigUtils;
import app.core.LiftStatus;
import app.core.ResortApp;

import com.welriria.SNOWKING.R;

import java.util.Date;
import model.ConfigDictionary;
import model.StringValue;
import model.JsonArray;

public class ConditionsViewController extends BaseListFragment 
{
	/**
	 * One cell dictionary per section; set in onCreate and read by every list callback.
	 */
	private model.JsonArray sections;
	
	public static ConditionsViewController newInstance(model.ConfigDictionary dictionary)
	{
		ConditionsViewController instance = new ConditionsViewController();
		instance.args.putString("propertyList", dictionary.getString("propertyList"));
		return instance;
	}

	private final BroadcastReceiver receiver = new ControllerBroadcastReceiver(this, 4);
	
	/**
	 * Values of the reportType key in each cell; the same number serves as the view type for that
	 * section's rows.
	 */
	static final int S_SNOW = 0;
	static final int S_CURRENTCONDITIONS = 1;
	static final int S_REPORT = 2;
	static final int S_LIFTS = 3;
	static final int S_FORECAST = 4;
	static final int S_ACTIVITIES = 5;
	static final int S_VIDEO = 6;
	static final int S_WHEELCHAINS = 7;
	static final int S_WEBLIST = 8;
	static final int S_IMAGE = 9;
	static final int S_BULLETIN = 10;
	static final int S_CURRENTCONDITIONS3 = 11;
	static final int S_CURRENTCONDITIONSTEXT = 12;

	@Override
	public int viewTypeAt(IndexPath indexPath)
	{
		// All rows of a section share one view type, taken from the section's cell rather than
		// from the row.
		model.ConfigDictionary cell = (model.ConfigDictionary)sections.get(indexPath.section);
		
		model.StringValue coord = (model.StringValue)cell.get("reportType");
		
		return coord.intValue();
	}
	
	@Override
	public BaseRowHolder holderForType(int viewType)
	{
		switch (viewType)
		{
		case S_SNOW:
			return new ConditionsRowViewHolder(this, 1);

		case S_CURRENTCONDITIONS:
			return new ConditionsRowViewHolder(this, 0);
		
		case S_VIDEO:
		case S_WEBLIST:
			return new ListCellHolder(this, 2);
			
		case S_BULLETIN:
			return new ConditionsRowHolder(this);
			
		case S_REPORT:
			return new InfoViewHolder(this, 0);
			
		case S_FORECAST:
			{
				View v;
				
				// Binds the forecast layout's icon and its day, summary, min and max text views
				// into the holder's fields. Disabling the row view marks forecast rows as
				// display-only, and tappedAt leaves them alone too.
				TrackSummaryHolder holder = new TrackSummaryHolder(this, v = vInflater.inflate(R.layout.listrow_conditions_forecast, recyclerView, false));
				
				holder.pictures = (ImageView)v.findViewById(R.id.forecastIcon);
				holder.title = (TextView)v.findViewById(R.id.dayText);
				holder.metricNames = (TextView)v.findViewById(R.id.summaryText);
				holder.bestDays = (TextView)v.findViewById(R.id.minText);
				holder.metricValues = (TextView)v.findViewById(R.id.minValueText);
				holder.bestValues = (TextView)v.findViewById(R.id.maxText);
				holder.controller = (TextView)v.findViewById(R.id.maxValueText);
				
				v.setEnabled(false);
				
				return holder;
			}
		
		case S_LIFTS:
			{
				View v;
				
				TextCellHolder holder = new TextCellHolder(this, v = vInflater.inflate(R.layout.listrow_conditions_lifts, recyclerView, false));
				
				holder.textView = (TextView)v.findViewById(R.id.v1_c_l);
				holder.item = (TextView)v.findViewById(R.id.v2_c_l);
				
				v.setEnabled(false);
				
				return holder;
			}
			
		case S_CURRENTCONDITIONSTEXT:
			{
				View v;
				
				EventRowHolder holder = new EventRowHolder(this, v = vInflater.inflate(R.layout.listrow_conditions_text, recyclerView, false));
				
				// Each text set row has four label and value slots, matching the stack0 to stack3
				// views of the layout, so all three arrays are sized 4.
				holder.pictureField = new TextView[4];
				holder.valueTextViews = new TextView[4];
				holder.stacks = new RelativeLayout[4];
				
				holder.titleView = (TextView)v.findViewById(R.id.title);
				
				holder.stacks[0] = (RelativeLayout)v.findViewById(R.id.stack0);
				((TextView[]) holder.pictureField)[0] = (TextView)v.findViewById(R.id.p1);
				holder.valueTextViews[0] = (TextView)v.findViewById(R.id.v1);
				
				holder.stacks[1] = (RelativeLayout)v.findViewById(R.id.stack1);
				((TextView[]) holder.pictureField)[1] = (TextView)v.findViewById(R.id.p2);
				holder.valueTextViews[1] = (TextView)v.findViewById(R.id.v2);
				
				holder.stacks[2] = (RelativeLayout)v.findViewById(R.id.stack2);
				((TextView[]) holder.pictureField)[2] = (TextView)v.findViewById(R.id.p3);
				holder.valueTextViews[2] = (TextView)v.findViewById(R.id.v3);
				
				holder.stacks[3] = (RelativeLayout)v.findViewById(R.id.stack3);
				((TextView[]) holder.pictureField)[3] = (TextView)v.findViewById(R.id.p4);
				holder.valueTextViews[3] = (TextView)v.findViewById(R.id.v4);
				
				v.setEnabled(false);
				
				return holder;
			}
		
		case S_IMAGE:
		case S_ACTIVITIES:
		case S_CURRENTCONDITIONS3:
		default:
			return null;
		}
	}

	@Override
	public int numberOfSections() 
	{
		return sections.items.size();
	}

	@Override
	public int numberOfRowsInSection(int section)
	{
		ConditionsManager conditions = ConditionsManager.getInstance();
		
		model.ConfigDictionary cell = (model.ConfigDictionary)sections.get(section);
		model.JsonArray areas = conditions.data.getArray("areas");
		
		int rows = 0;
		
		// The row count depends on the report type; types not listed here, lifts among them, take
		// a fixed count from the cell's rows key.
		switch (cell.getInt("reportType"))
		{
		// rows = largest number of snow entries in any area
		case S_SNOW:
			for (Object a : areas.items)
			{
				model.ConfigDictionary area = (model.ConfigDictionary)a;
				
				// Example: areas with 3, 5 and 2 snow entries give 5 rows; an empty areas array
				// leaves 0.
				if (area.getArray("snow").items.size() > rows) rows = area.getArray("snow").items.size();
			}
			break;
			
		case S_CURRENTCONDITIONS:
			for (Object a : areas.items)
			{
				model.ConfigDictionary area = (model.ConfigDictionary)a;
				
				// Adds one row per area whose temperature entry names a sourceKey; areas without
				// one add nothing.
				if (area.map.containsKey("temperature"))
				{
					if (area.getDictionary("temperature").getString("sourceKey") != null) 
						rows++;
				}
			}
			break;

		case S_FORECAST:
			return conditions.forecastList.items.size();
		
		case S_VIDEO:
		case S_WEBLIST:
			{
				// A missing display dictionary or webItems array leaves 0 rows, so tappedAt is
				// only reached for rows that exist in that array.
				String key = cell.getString("displayKey");
				model.ConfigDictionary root = conditions.displayValues.getDictionary(key);
				model.JsonArray array = null;
			
				if (root != null)
					array = root.getArray("webItems");
			
				if (array != null)
					rows = array.items.size();
			}
			break;

		case S_BULLETIN:
			// The bulletin section has one row only when bulletin HTML exists, and
			// titleForHeaderInSection makes the same check to drop the header.
			if (ConditionsManager.getInstance().bulletinHtml() == null)
				return 0;
			else
				return 1;
			
		case S_CURRENTCONDITIONSTEXT:
			return conditions.data.getArray("textSets").items.size();

		case S_REPORT:
			return 1;

		default:
			return cell.getInt("rows");
		}
		
		return rows;
	}
	
	@Override
	public String titleForHeaderInSection(int section)
	{
		model.ConfigDictionary cell = (model.ConfigDictionary)sections.get(section);
		String title = cell.getString("section");
		
		Date updateTime = null;
		
		// A cell with no section title gets no header, whatever its report type.
		if (title == null) 
			return null;
		
		switch (cell.getInt("reportType"))
		{
		case S_SNOW:
			updateTime = ConditionsManager.getInstance().getTimestamp("snowTime");
			break;
			
		case S_CURRENTCONDITIONS:
			updateTime = ConditionsManager.getInstance().getTimestamp("conditionsTime");
			break;
		
		case S_FORECAST:
			updateTime = ConditionsManager.getInstance().getTimestamp("forecastTime");
			break;
		
		case S_LIFTS:
			updateTime = LiftStatus.getInstance().updateTime;
			break;
			
		case S_BULLETIN:
			if (ConditionsManager.getInstance().bulletinHtml() == null)
				return null;
			
			break;
			
		case S_CURRENTCONDITIONS3:
			updateTime = ConditionsManager.getInstance().getTimestamp("conditionsTime");
			break;
		
		default:
			// Other types may name their own timestamp key through dateType; without it the plain
			// title is used.
			if (cell.map.containsKey("dateType"))
				updateTime = ConditionsManager.getInstance().getTimestamp(cell.getString("dateType"));
			break;
		}
		
		// With a timestamp, ConfigUtils.formatHeader combines it with the title; otherwise the
		// title is shown alone.
		if (updateTime != null)
			return ConfigUtils.formatHeader(title, updateTime);
		else
			return title;
	}
	
	@Override
	public void tappedAt(IndexPath indexPath) 
	{
		model.ConfigDictionary cell = (model.ConfigDictionary)sections.get(indexPath.section);
		int reportType = viewTypeAt(indexPath);
		
		ConditionsManager conditions = ConditionsManager.getInstance();
		
		// Only web list and video rows react to taps.
		if (reportType == S_WEBLIST || reportType == S_VIDEO)
		{
			String key = cell.getString("displayKey");
			model.ConfigDictionary root = conditions.displayValues.getDictionary(key);
			model.JsonArray array = null;

			if (root != null)
				array = root.getArray("webItems");

			// array is not null here, because these sections report rows only when the webItems
			// array exists, and the row index falls within it for the same reason.
			model.ConfigDictionary item = (model.ConfigDictionary)array.get(indexPath.row);

			host.showFragment(WebViewController.newInstance(item.getString("url"), item.getString("displayName")));
		}
	}

	public static model.JsonArray getSections(ConditionsViewController controller)
	{
		return controller.sections;
	}

	public static int getForecastSectionIndex(ConditionsViewController controller)
	{
		// Returns -1 when no section has the forecast type.
		return controller.sectionForViewType(S_FORECAST);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		lFilter = new IntentFilter(ConditionsManager.forecastUpdatedAction);
		lFilter.addAction(ConditionsManager.conditionsUpdatedAction);
		lFilter.addAction(SettingsFragment.SETTINGS_CHANGED_ACTION);
		lReceiver = receiver;
		
		String propertyString = args.getString("propertyList");
		if (propertyString != null)
		{
			// Parses the passed property list and uses its cells array in place of the shared
			// config's.
			model.ConfigDictionary subdict = (model.ConfigDictionary)ConfigUtils.parse(null, propertyString);
	
			sections = (model.JsonArray)subdict.get("cells");
		}
		else
			sections = (model.JsonArray)ConditionsManager.getInstance().config.get("cells");
		
		// The other list settings still come from the ConditionsManager config, even when the
		// cells came from the property list.
		configureFromDictionary(ConditionsManager.getInstance().config);
	}

	/**
	 * Linear scan for the first section whose reportType equals viewType. Example: cells with
	 * types 0, 4 and 3 give 1 for S_FORECAST; with no match the loop runs to the end and -1 is
	 * returned.
	 */
	private int sectionForViewType(int viewType)
	{
		int section = 0;
		
		for (Object o : sections.items)
		{
			model.ConfigDictionary cell = (model.ConfigDictionary)o;
			model.StringValue reportType = (model.StringValue)cell.get("reportType");
			
			if (viewType == reportType.intValue())
				break;
			
			++section;
		}
		
		if (section >= sections.items.size())
			return -1;
		
		return section;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		ResortApp.logScreenView("Report", "Conditions");
	}

	@Override
	public void onPause()
	{
		// Passes null to showSpinner before pausing; the refresh menu item passes an empty string
		// when it starts a refresh.
		ResortApp.showSpinner(null);
		super.onPause();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		menu.clear();
		inflater.inflate(R.menu.generalrefresh_main, menu);

		host.tintMenuIcons(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_generalrefresh:
				// The spinner is shown only when refresh(true) returns true.
				if (ConditionsManager.getInstance().refresh(true))
					ResortApp.showSpinner("");
				break;
		}

		// Returns true for every item, including ones not handled here.
		return true;
	}
}
