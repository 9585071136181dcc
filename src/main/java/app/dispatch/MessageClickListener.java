/*
 * Asks the activity to request the stored permission when a dialog button is tapped.
 */
package app.dispatch;

import android.content.DialogInterface;

public final class MessageClickListener implements DialogInterface.OnClickListener
{
	public final int mode;
	public final BaseMainActivity activity;
	public final String permission;

	public MessageClickListener(BaseMainActivity _activity, String _permission, int _mode)
	{
		mode = _mode;
		activity = _activity;
		permission = _permission;
	}

	@Override
	public void onClick(DialogInterface dialog, int id)
	{
		// Both branches make the same call, so the mode does not change the result.
		switch (mode)
		{
			case 0:
				activity.requestPermission(permission);
				break;
				
			default:
				activity.requestPermission(permission);
				break;
		}
	}
}
