/*
 * Shows a create-ticket row above the tickets saved in TicketManager, opening a dialog to create a
 * ticket or to show a saved one's code. Section 1 shows one row per ticket or a single placeholder
 * row when there are none, and viewTypeAt, canEditItemAt and startRefresh all branch on that
 * count. ticketReceiver handles Ticket.ACTION_TICKET_UPDATED broadcasts, and onResume asks
 * TicketManager to refresh each time the screen returns.
 */
package com.welriria.apis;

import android.content.IntentFilter;
import android.os.Bundle;

import app.core.ResortApp;
import app.core.TicketManager;
import model.ConfigDictionary;
import tickets.Ticket;

public class TicketListController extends BaseListFragment {
	
	/**
	 * Paired in onCreate with the ticket-updated filter.
	 */
	public final ControllerBroadcastReceiver ticketReceiver = new ControllerBroadcastReceiver(this, 16);

	/** The page as the page factory builds it (the list's settings come from TicketManager). */
	public static TicketListController newInstance(ConfigDictionary dictionary) {
		return new TicketListController();
	}
		
	@Override
	public final int numberOfSections() {
		return 2;
	}
	
	@Override
	public final int numberOfRowsInSection(int section) {
		// With no tickets section 1 still has one row, the placeholder.
		if(section == 0)
			return 1;
		else
			return (TicketManager.getInstance().tickets.size() > 0) ? TicketManager.getInstance().tickets.size() : 1;
	}
	
	@Override
	public final String titleForHeaderInSection(int section) {
		if(section == 1)
			return "Saved Tickets";
		else
			return null;
	}
	
	@Override
	public final int viewTypeAt(IndexPath indexPath) {
		// Types: 0 create row, 1 saved ticket, 2 empty-list placeholder drawn by
		// ConditionsRowHolder.
		if (indexPath.section == 1) {
			if (TicketManager.getInstance().tickets.size() > 0) {
				return 1;
			}
			return 2;
		}
		return 0;
	}
	
	@Override
	public final BaseRowHolder holderForType(int viewType) {
		if(viewType == 0)
			return new TicketCell(this, 0);
		else if(viewType == 1)
			return new TicketCell(this, 1);
		
		return new ConditionsRowHolder(this, 1);
	}

	@Override
	public final boolean canEditItemAt(IndexPath indexPath) {
		// The placeholder row cannot be swiped away.
		return indexPath.section == 1 && TicketManager.getInstance().tickets.size() > 0;
	}
	
	@Override
	public final void removeItemAt(IndexPath indexPath) {
		// delete ticket without confirmation
		//
        Ticket ticket = null; 
		if(indexPath.section == 1) // leading section is the create-ticket row, cannot be deleted
			ticket = TicketManager.getInstance().tickets.get(indexPath.row);

		TicketManager manager = TicketManager.getInstance();
		// The change is persisted before the list reloads.
		manager.tickets.remove(ticket);
		manager.saveTickets();
		
		dataUpdated();
	}
	
	@Override
	public final void tappedAt(IndexPath indexPath) {
		if(indexPath.section == 0)
		{
			TicketDialogFragment dialog = new TicketDialogFragment();
			Bundle args = new Bundle();
			dialog.setArguments(args);
			args.putString("pageTitle", "Create Ticket");
			
			host.showDialogFragment(dialog, "createTicket");		
		}
		else if(indexPath.section == 1)
		{
			// The dialog gets the row index as ticketID, so it has to match the ticket's position
			// in TicketManager's list.
			int ticketId = indexPath.row;
			TicketCodeDialog ticketView = new TicketCodeDialog();
			Bundle args = new Bundle();
			ticketView.setArguments(args);
			args.putString("pageTitle", "Ticket");
			args.putInt("ticketID", ticketId);
			
			host.showDialogWithBackStack(ticketView, "showTicket");
		}
	}

	@Override
	public final void startRefresh() {
		// -> if no tickets, we are not refreshing, just unlock refresh and return
		//
		if(TicketManager.getInstance().tickets.size() > 0)
			TicketManager.getInstance().refreshTickets();
		else 
			endRefresh();
	}
	
	@Override
	public final void onStart() {
		super.onStart();
		ResortApp.logScreenView("Action", "Tickets");
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		lFilter = new IntentFilter(Ticket.ACTION_TICKET_UPDATED);
		lReceiver = ticketReceiver;
		
		configureFromDictionary(TicketManager.getInstance().ticketStore);
		
		refreshEnabled(true);
	}

	@Override
	public final void onResume() {
		// Refreshes even when there are no tickets, unlike startRefresh.
		super.onResume();
		// ensure we have latest data
		//
		TicketManager.getInstance().refreshTickets();
	}
}
