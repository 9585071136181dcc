/*
 * Wraps an AlertDialog built elsewhere in a DialogFragment. setAlertDialog must be called before
 * the fragment is shown, because onCreateDialog returns the stored dialog with its window
 * background replaced.
 */
package app.dispatch;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import app.core.ResortApp;

public class BackgroundDialogFragment extends DialogFragment
{
	public androidx.appcompat.app.AlertDialog dialog;

	/* Shows the prepared dialog with the app's transparent window background. */
	
	public BackgroundDialogFragment()
	{
	}
	
	/**
	 * The variant argument is not stored.
	 */
	public BackgroundDialogFragment(int variant)
	{
	}
		
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		// Saved state is not passed on, so the fragment starts fresh each time.
		super.onCreate(null);
		
		// A fragment recreated by the framework has no dialog, so it closes at once.
		if (dialog == null)
			dismiss();
	}
	
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Window window = dialog.getWindow();
		
		window.setBackgroundDrawable(ResortApp.transparentDrawable);
		
		return dialog;
	}

	/** dialog, written as alertDialog. */
	public void setAlertDialog(androidx.appcompat.app.AlertDialog alertDialog)
	{
		dialog = alertDialog;
	}

	public androidx.appcompat.app.AlertDialog getAlertDialog()
	{
		return dialog;
	}
}
