/*
 * A subtitle list row whose kind picks its content. Kind 0 is the fixed "Create Ticket From Ticket
 * Code" prompt, and kind 1 shows a TicketManager ticket with its code, reference and status. Any
 * other kind shows the current season's logbook totals from the TrackLogManager day stats.
 */
package com.welriria.apis;

import android.widget.TextView;

import app.core.ConfigUtils;
import app.core.ResortApp;
import app.core.TrackStats;
import app.core.TicketManager;
import app.core.TrackLogManager;
import app.model.TicketRecord;

public final class TicketCell extends SubtitleCellHolder {
	public final int kind;

	public TicketCell(BaseListFragment controller, int kind) {
		super(controller);
		this.kind = kind;
	}

	@Override
	public void bind(IndexPath ip) {
		switch (kind) {
		case 0: // add reference button:  "Create Ticket From Ticket Code"
			this.labelView.setText("Create Ticket From Ticket Code");
			this.detailView.setText("");
			break;
			
		case 1:
			// A ticket is looked up only in section 1; in any other section it stays null and
			// reading its code throws.
			TicketRecord ticket = ip.section==1 ? (TicketRecord) TicketManager.getInstance().tickets.get(ip.row) : null;
			String code = ticket.code;
			String reference = ticket.reference;
			
			if (code != null)
		  		labelView.setText(ticket.title() + '\n' + ticket.code + " [" + reference + ']');
			else
		  		labelView.setText(ticket.title() + "\n[" + reference + ']');
	  		// Only an "ACTIVE" ticket gets the open prompt and is enabled; any other status
	  		// disables the row.
	  		if (ticket.status.equals("ACTIVE")) {
	  			detailView.setText(ticket.summary() + "\nTap to open your Direct-To-Lift code");
	  			setItemEnabled(true);
	  		}
	  		else {
	  			detailView.setText(ticket.summary());
	  			setItemEnabled(false);
	  		}
			break;
			
		default: // logbook totals
			TrackStats cond = TrackLogManager.INSTANCE.dayStats;
			// Singular wording is used only when dayCount is exactly 1, so 0 reads "0 days
			// total".
			String label = cond.dayCount==1
					? "%s (%d day total)"
					: "%s (%d days total)";
			labelView.setText(String.format(label, TrackLogManager.currentSeasonLabel(), cond.dayCount));
			labelView.setTextColor(0xff0000ff); // blue
			

			if (ResortApp.resortApi.downhillLogging) {
				// totalDistance is divided by 1000 before formatting, so 2500 is passed to
				// formatDistance as 2.5.
				String dist = ConfigUtils.formatDistance(cond.totalDistance/1000f, true);
				detailView.setText(String.format("Distance: %s, Treks: %d", dist, cond.totalRuns));
			}
			else {
				// Outside downhill logging the vertical total is shown as well, and totalRuns is
				// labelled lifts/runs instead of treks.
				String vert = ConfigUtils.formatVertical(cond.totalDrop, true);
				String dist = ConfigUtils.formatDistance(cond.totalDistance/1000f, true);
				detailView.setText(String.format("Vertical: %s, Distance: %s, Lifts/Runs: %d", vert, dist, cond.totalRuns));
			}
			
			break;
		}
	}
}
