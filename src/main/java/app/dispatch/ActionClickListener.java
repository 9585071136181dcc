/*
 * Reacts to a dialog button tap according to the mode given at construction. Mode 0 sets the
 * activity's resume state, turns the location tracker off, and opens the dialer with the stored
 * number. Mode 1 opens the store listing. Any other mode opens the dialer with the number, minus
 * any extension. Every dialing path runs only while ResortApp.configLoaded is false.
 */
package app.dispatch;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.core.LocationTracker;
import app.core.ResortApp;

import model.ConfigDictionary;

public final class ActionClickListener implements DialogInterface.OnClickListener
{
	public final int mode;
	public final BaseMainActivity activity;
	public final ConfigDictionary values;
	
	public ActionClickListener(BaseMainActivity _activity, ConfigDictionary _values, int _mode)
	{
		mode = _mode;
		activity = _activity;
		values = _values;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (mode == 0)
		{
			// Set before the tracker is switched off, so the activity can tell later how it was
			// resumed.
			activity.resumeState = 1;
			LocationTracker.getInstance().setActive(activity, false);
			
			if (!ResortApp.configLoaded)
			{
				Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + values.getString("number")));
				activity.startActivity(callIntent);
				activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		}
		else if (mode == 1)
		{
			// open the store listing in the Play Store app
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(values.getString("googleURL")));
			// With the package fixed, only the Play Store app can take the intent, and no browser
			// fallback is offered.
			intent.setPackage("com.android.vending");
			activity.startActivity(intent);
		}
		else if (!ResortApp.configLoaded)
		{
			String number = values.get("number").toString();
			// For example, "555 0100 ext. 12" has " ext." at index 8, so the dialer gets "555
			// 0100".
			int idx = number.indexOf(" ext.");
			
			if (idx >= 0)
				number = number.substring(0, idx);
			
			Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
			activity.startActivity(callIntent);
			activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}
}
