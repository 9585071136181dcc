/*
 * Backs two kinds of list, picked by constructor. Kind 0 shows one row per page entry of a config
 * array for a TabViewController, and kind 1 shows labelled detail rows for a single lift. The
 * untyped controller and source fields hold different types per kind, and every method casts them
 * after switching on kind. Rows reuse inflated views through view tags, and getItem and getItemId
 * return only the position.
 */
package app.dispatch;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ResortApp;
import app.core.ConfigUtils;
import app.core.LiftStatus;

import com.welriria.SNOWKING.R;
import com.welriria.activity.TabViewController;
import com.welriria.apis.LiftsViewController;
import com.welriria.apis.TextViewPair;
import model.ConfigDictionary;
import model.JsonArray;
import model.NumberValue;

public final class ListAdapter extends BaseAdapter {
	/**
	 * For kind 0, controller is the TabViewController and source its page JsonArray. For kind 1,
	 * controller is the lift's ConfigDictionary and source a LayoutInflater.
	 */
	public final int kind;
	public final Object controller;
	public final Object source;

	public ListAdapter(TabViewController controller, JsonArray configList) {
		super();
		kind = 0;
		this.controller = controller;

		this.source = configList;
	}

	@Override
	public final int getCount() {
		switch (this.kind) {
		case 0: {
			return ((JsonArray)this.source).items.size();
		}
		default: {
			// Any kind other than 0 lands here; the count is the number of shared detail keys, not
			// the number of fields in this lift.
			LiftStatus liftStatus = LiftStatus.getInstance();

			JsonArray array = liftStatus.detailKeys;

			return array.items.size();
		}
		}
	}

	@Override
	public final Object getItem(int position) {
		switch (this.kind) {
		case 0: {
			// Returns the position itself, so callers fetch row data from the source array
			// directly.
			return Integer.valueOf(position);
		}
		default: {
			return Integer.valueOf(position);
		}
		}
	}

	@Override
	public final long getItemId(int position) {
		switch (this.kind) {
		case 0: {
			return position;
		}
		default: {
			return position;
		}
		}
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		switch (this.kind) {
		case 0: {
			TabViewController controller = (TabViewController)this.controller;
			ListRowHolder rowHolder;
			// Views are looked up once per inflated row and cached in its tag; a recycled row
			// reuses that holder.
			if (convertView == null) {
				convertView = controller.getLayoutInflater().inflate(R.layout.listrow_master_detail,
						parent, false);
				rowHolder = new ListRowHolder();
				rowHolder.mainText = (TextView)convertView.findViewById(R.id.mainText);
				rowHolder.detailText = (TextView)convertView.findViewById(R.id.detailText);
				rowHolder.iconView = (ImageView)convertView.findViewById(R.id.listIcon);

				convertView.setTag(rowHolder);
			} else {
				rowHolder = (ListRowHolder)convertView.getTag();
			}
			ConfigDictionary pageConfig = (ConfigDictionary)((JsonArray)this.source)
					.get(position);

			// With keepIconColor the drawable keeps its own colours; otherwise it is tinted with
			// the controller's iconColor.
			if (pageConfig.getBoolean("keepIconColor")) {
				rowHolder.iconView.setImageDrawable(ResortApp.getDrawableByName(
						pageConfig.getString("image")));
			} else {
				ImageView iconView = rowHolder.iconView;
				String image = pageConfig.getString("image");

				iconView.setImageDrawable(ResortApp.getTintedDrawableByName(controller.iconColor, image));
			}
			rowHolder.mainText.setText(pageConfig.getString("fragmentTitle"));

			String detailText = pageConfig.getString("explainText");
			// Hiding an empty detail line with GONE also stops a recycled row from showing a
			// previous page's text.
			if ((detailText != null) && (detailText.length() > 0)) {
				rowHolder.detailText.setVisibility(View.VISIBLE);
				rowHolder.detailText.setText(detailText);
			} else {
				rowHolder.detailText.setVisibility(View.GONE);
			}
			break;
		}
		default: {
			ConfigDictionary liftConfig = (ConfigDictionary)this.controller;

			LiftStatus liftStatus = LiftStatus.getInstance();
			// The entry at this position in LiftStatus.detailKeys names which field of this one lift
			// the row shows. An unknown key leaves the recycled row's old text in place.
			String key = liftStatus.detailKeys.get(position).toString();

			TextViewPair pair;
			if (convertView == null) {
				// Kind 1 inflates with the stored LayoutInflater, since its controller field holds
				// lift data, not an activity.
				convertView = ((LayoutInflater)this.source).inflate(R.layout.listrow_lift_detail,
						parent, false);
				pair = new TextViewPair();
				pair.titleView = (TextView)convertView.findViewById(R.id.textLabel);
				pair.valueView = (TextView)convertView.findViewById(R.id.textDetail);

				convertView.setTag(pair);
			} else {
				pair = (TextViewPair)convertView.getTag();
			}
			if (key.equals("status")) {
				pair.titleView.setText("Status");
				// The value's index picks a label; an index outside statusNames throws.
				pair.valueView.setText(LiftStatus.statusNames[(int)((NumberValue)liftConfig
						.get("status")).longValue]);
			} else if (key.equals("times")) {
				pair.titleView.setText("Hours");
				// liftHours is shown when present; otherwise the times value is shown.
				pair.valueView.setText((liftConfig.getString("liftHours") != null) ?
						liftConfig.getString("liftHours") :
						liftConfig.getString("times"));
			} else if (key.equals("duration")) {
				pair.titleView.setText("Travel Time");
				// %.2g keeps two significant digits: 12 shows as "12 Minutes" and 150 as "1.5e+02
				// Minutes".
				pair.valueView.setText(String.format("%.2g Minutes", new Object[] {
					Float.valueOf((float)((NumberValue)liftConfig.get("duration"))
							.value)
				}));
			} else if (key.equals("rise")) {
				pair.titleView.setText("Vertical Rise");

				float rise = (float)((NumberValue)liftConfig.get("rise")).value;

				// Rise and length are passed as floats together with the unit setting held by
				// LiftStatus.
				pair.valueView.setText(ConfigUtils.formatDistance(rise, LiftStatus.getInstance().units));
			} else if (key.equals("length")) {
				pair.titleView.setText("Length");

				float length = (float)((NumberValue)liftConfig.get("length")).value;

				pair.valueView.setText(ConfigUtils.formatDistance(length, LiftStatus.getInstance().units));
			} else if (key.equals("type")) {
				pair.titleView.setText("Type");
				// The type string is handed to ResortApp.getStringByName rather than shown
				// directly.
				pair.valueView.setText(ResortApp.getStringByName(liftConfig.getString("type")));
			} else if (key.equals("capacity")) {
				pair.titleView.setText("Capacity");
				pair.valueView.setText(liftConfig.getString("capacity") +
						" Passengers");
			} else if (key.equals("restaurant")) {
				pair.titleView.setText("Food");
				// Food and restrooms index the same service options array, while ski patrol uses
				// its own; an index out of range throws.
				pair.valueView.setText(LiftsViewController.getServiceOptions()[(int)((NumberValue)
						liftConfig.get("restaurant")).longValue]);
			} else if (key.equals("skipatrol")) {
				pair.titleView.setText("Ski Patrol");
				pair.valueView.setText(LiftsViewController.getPatrolOptions()[(int)((NumberValue)
						liftConfig.get("skipatrol")).longValue]);
			} else if (key.equals("restroom")) {
				pair.titleView.setText("Restrooms");
				pair.valueView.setText(LiftsViewController.getServiceOptions()[(int)((NumberValue)
						liftConfig.get("restroom")).longValue]);
			}
		}
		}
		return convertView;
	}


	/**
	 * Used for kind 1; the inflater is obtained from the given activity.
	 */
	public ListAdapter(BaseMainActivity context, ConfigDictionary liftConfig) {
		super();
		this.kind = 1;

		this.controller = liftConfig;

		this.source = LayoutInflater.from(context);
	}
}
