package com.welriria.apis;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.core.TicketManager;
import tickets.Ticket;

import com.welriria.SNOWKING.R;

/**
 * One saved ticket's Direct-To-Lift code, opened from the ticket list with the arguments
 * "pageTitle" and "ticketID" (the ticket's row in TicketManager.tickets).
 */
public class TicketCodeDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		Ticket ticket = TicketManager.getInstance().tickets.get(args.getInt("ticketID"));
		return new AlertDialog.Builder(requireActivity(), R.style.DialogTheme)
				.setTitle(args.getString("pageTitle"))
				.setMessage(ticket.title() + "\n\nDirect-To-Lift code\n" + ticket.code + "\n\nReference " + ticket.reference
						+ "\n" + ticket.summary())
				.setPositiveButton("Done", null)
				.create();
	}
}
