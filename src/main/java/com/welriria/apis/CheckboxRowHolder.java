/*
 * A list row holder with two kinds, chosen by constructor: kind 0 binds a group from the CloudApi
 * group cache with an owner mark, member counts and a location-sharing checkbox, and kind 1 binds
 * one run of the owner's log with its start time, stats and an enabled checkbox. bind fills the
 * views from that data, and onCheckedChanged writes the box state back. For kind 0 it syncs
 * location sharing and refreshes the adapter, and for kind 1 it stores "trackEnabled" on the run.
 * boundItem holds the group dictionary for kind 0 but the CheckBox view for kind 1.
 */
package com.welriria.apis;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.welriria.SNOWKING.R;

import app.core.ConfigUtils;
import app.core.CloudApi;
import app.core.ResortApp;
import model.DateValue;
import model.JsonArray;
import model.NumberValue;
import model.ConfigDictionary;

public final class CheckboxRowHolder extends BaseRowHolder implements CompoundButton.OnCheckedChangeListener {
	public final TextView label;
	public final TextView detailLabel;
	public final int kind;
	public final BaseListFragment owner;
	/**
	 * For kind 0 it is reassigned to the row's group on every bind; for kind 1 it is set once to
	 * the checkbox and never replaced.
	 */
	public Object boundItem;

	public CheckboxRowHolder(GroupListController controller) {
		super(controller, controller.vInflater.inflate(R.layout.listrow_leadergroup, controller.recyclerView, false));
		kind = 0;
		owner = controller;
		
		label = itemView.findViewById(R.id.title);
		detailLabel = itemView.findViewById(R.id.textDetail);
		// the box that shares the user's location with the group (onCheckedChanged, kind 0)
		((CheckBox) itemView.findViewById(R.id.checkButton)).setOnCheckedChangeListener(this);
	}

	public CheckboxRowHolder(TrackDetailController controller) {
		super(controller, controller.vInflater.inflate(R.layout.listrow_checkbox_detail, controller.recyclerView, false));
		kind = 1;
		owner = controller;

		label = itemView.findViewById(R.id.textLabel);
		detailLabel = itemView.findViewById(R.id.textDetail);
		// Keeping the checkbox here lets the end of bind set its state through boundItem without
		// looking it up again.
		boundItem = itemView.findViewById(R.id.checkButton);
		((CheckBox)boundItem).setOnCheckedChangeListener(this);
		setItemEnabled(false);
	}

	@Override
	public void bind(IndexPath ip) {
		TrackDetailController trackController;
		double vertical, distance, duration;
		String label, detail, from;
		ConfigDictionary track;
		
		switch (kind) {
		case 0:
			GroupListController groupController = (GroupListController) owner;
			boundItem = CloudApi.getInstance().groupCache.get(ip.row);
			JsonArray members = (JsonArray) ((ConfigDictionary)boundItem).get("leadGroupMembers");
			int memberCount = 0;
			int sharingCount = 0;

			// A filled circle marks a group the user owns, an open circle one they only belong to.
			label = ((ConfigDictionary)boundItem).getBoolean("is_owner") ?  "\u25CF" : "\u25CB"; // filled or open circle 
			label += " " + ((ConfigDictionary)boundItem).getString("group_name");
			this.label.setText(label);
			// The box shows the group's sharing state without acting on it, and only when sharing.
			CheckBox shareBox = itemView.findViewById(R.id.checkButton);
			// The listener is removed while the stored state is applied; otherwise rebinding a
			// recycled row would fire onCheckedChanged and call syncLocationSharing for a change
			// the user never made.
			shareBox.setOnCheckedChangeListener(null);
			shareBox.setChecked(((ConfigDictionary)boundItem).getBoolean("is_sharing_location"));
			shareBox.setOnCheckedChangeListener(this);
			shareBox.setVisibility(groupController.sharingMode ? android.view.View.VISIBLE : android.view.View.GONE);
			
	  		if (members != null) {
				memberCount = members.items.size();
				for (Object o : members.items) {
					ConfigDictionary member = (ConfigDictionary)o;
					// A member whose "id" equals the group dictionary's own "id" is left out of
					// the sharing count. For example, 3 members with 2 sharing, one of them
					// matching, reads "3 members, 1 sharing".
					if (!member.getString("id").equals(((ConfigDictionary)boundItem).getString("id")) && member.getBoolean("is_sharing_location"))
						sharingCount++;
				}

				if (groupController.sharingMode)
	  				detailLabel.setText(String.format(memberCount==1 ? "%d member, %d sharing" : "%d members, %d sharing", memberCount, sharingCount));
				else
	  				detailLabel.setText(String.format(memberCount==1 ? "%d member" : "%d members", memberCount));
			}
			else {
	  			// Clearing the text keeps a recycled row from showing the previous group's counts.
	  			detailLabel.setText(null);
			}
			break;
			
			case 1:
			trackController = (TrackDetailController) owner;
			// The run is found by row index in the owner's log "logRuns", so rows and runs must
			// stay in the same order.
			track = (ConfigDictionary) ((JsonArray)trackController.log.get("logRuns")).get(ip.row);
			vertical = ((NumberValue)track.get("trackDrop")).value;
			distance = ((NumberValue)track.get("trackDistance")).value;
			duration = ((NumberValue)track.get("trackDuration")).value;
			// detail starts as the run's formatted start time and is reused for the label before
			// it is replaced.
			detail = trackController.timeFormat.format(DateValue.toDate(((NumberValue)track.get("trackStartTime")).value));

			if (ResortApp.resortApi.downhillLogging) {
				label = String.format("%d (%s)  %s", 
							ip.row+1,
							detail,
							ConfigUtils.formatDistance((float)distance/1000f, true));
				// Whole minutes are split into hours and minutes: 4500 seconds gives 75 minutes,
				// shown as "1 hr 15 min".
				long minutes = (long)duration / 60;
				detail = String.format("%d hr %d min", minutes / 60, minutes % 60);
				this.detailLabel.setText(detail);
			}
			else {
				float maxSpeed = (float)((NumberValue)track.get("trackMaxSpeed")).value;
				// Multiplying by 3600/1000 turns a max speed of 10 into 36 before formatting; zero
				// or below shows two dashes instead.
				String topSpeed = maxSpeed > 0 ? ConfigUtils.formatSpeed(maxSpeed*3600f/1000f) : "\u2014\u2014";
	
				// With zero distance and zero duration the quotient is NaN, which fails the > 0
				// test and shows the dashes.
				double speed = distance / duration;
				String avgSpeed = speed > 0 ? ConfigUtils.formatSpeed((float)(speed*3600.0/1000.0)) : "\u2014\u2014";
	
				from = track.get("tracklift") != null
						? "From " + ((ConfigDictionary)track.get("tracklift")).get("name") + '\n'
								: "";
				
				label = String.format("%d (%s)  %s", 
						ip.row+1,
						detail,
						ConfigUtils.formatVertical((float)vertical, true));
	
				// While pendingRefresh is set only the duration is shown; otherwise the average
				// and top speeds are appended.
				String durationText = ResortApp.pendingRefresh
						? String.format("%d min %d sec", (long)duration/60, (long)duration%60)
								: String.format("%d min %d sec", (long)duration/60, (long)duration%60) + ", " + avgSpeed + " (max " + topSpeed + ")";
				this.detailLabel.setText(from + durationText);
			}

			this.label.setText(label);
			((CheckBox)this.boundItem).setChecked(((NumberValue)track.get("trackEnabled")).boolValue());
			break;
		} // end switch:
	}

	
	// OnCheckedChangeListener -------------------------------
	
	@Override
	public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
		SectionedListAdapter adapter;
		GroupListController groupController;
		TrackDetailController trackController;
		
		switch (kind) {
		
		case 0:
			groupController = (GroupListController) owner;
			// Checking passes this row's group and unchecking passes null.
			CloudApi.getInstance().syncLocationSharing(isChecked ? (ConfigDictionary)boundItem : null);
			adapter = groupController.rootAdapter;
			// Counts are recomputed before the notify, so every row rebinds against the new
			// sharing state.
			adapter.recomputeCounts();
			// notify the adapter's observers that the data changed
			adapter.notifyDataSetChanged();
			break;
			
		case 1:
			trackController = (TrackDetailController) owner;
			ConfigDictionary log = trackController.log;
			((ConfigDictionary) ((JsonArray) log.get("logRuns")).get(currentItem().row)).put("trackEnabled", new NumberValue(isChecked));
			break;
			
		}		
	}
}
