/*
 * Builds a dialog for entering a ticket code, titled from the "pageTitle" argument, with Create
 * and Cancel buttons and a show listener handled by helper listeners given codes 1, 0 and 4.
 * Arguments must be set before the dialog is created, and the fragment is made non-cancelable so
 * the buttons are the way to close it.
 */
package com.welriria.apis;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import app.core.ResortApp;
import app.dispatch.BaseMainActivity;
import dialog.AlertBuilder;

import com.welriria.SNOWKING.R;

import java.util.regex.Pattern;

public class TicketDialogFragment extends DialogFragment {

	public Pattern codePattern;
	public EditText ticketField;
	public BaseMainActivity host;

	@Override
	public final void onCreate( Bundle savedInstanceState ) {

		super.onCreate(savedInstanceState);

		// Matches letters and digits only, of any length including empty: "AB12" matches, "AB-12"
		// does not.
		this.codePattern = Pattern.compile("^[a-zA-Z0-9]*$");
		this.host = (BaseMainActivity)this.getActivity();
	}

	@Override
	public final Dialog onCreateDialog( Bundle savedInstanceState ) {

		String	title = this.getArguments().getString("pageTitle");

		AlertBuilder	builder = new AlertBuilder(this.host, R.style.DialogTheme);

		View	view = this.host.getLayoutInflater().inflate(R.layout.dialog_enterticket, null);

		this.ticketField = (EditText)view.findViewById(R.id.ticketCode);

		AlertBuilder	titled = builder.setView(view).setTitle(title);

		titled.setPositiveButton("Create", new DialogButtonListener(this, 1));
		titled.setNegativeButton("Cancel", new DialogButtonListener(this, 0));

		Dialog	dialog = builder.create();

		dialog.setOnShowListener(new DialogShowListener(this, 4));

		this.setCancelable(false);

		dialog.getWindow().setBackgroundDrawable(ResortApp.transparentDrawable);

		return dialog;
	}
}
