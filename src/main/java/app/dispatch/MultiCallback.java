/*
 * Serves two roles. As an ActionCallback, the mode picks how the target is cast. Mode 1 takes a
 * ResponseCallback and, on success, replays its DwellManager's last response. Mode 2 passes the
 * result on to a SignupCallback and, on success, broadcasts a profile update and logs a login.
 * Every other mode, 0 included, shows a SendEmailListener's response message or the error. As a
 * navigation listener, it ignores the mode and always treats the target as a TabViewController.
 */
package app.dispatch;

import android.view.MenuItem;

import com.google.android.material.navigation.NavigationBarView;

import ee.ActionCallback;

import app.core.AccountManager;
import app.core.DwellManager;
import app.core.ResortApp;
import app.core.ResponseCallback;
import app.core.SendEmailListener;
import com.welriria.apis.SignupCallback;
import com.welriria.activity.TabViewController;

public final class MultiCallback implements ActionCallback, NavigationBarView.OnItemSelectedListener
{
	public final int mode;
	public final Object target;
	
	public MultiCallback(Object _target, int _mode)
	{
		mode = _mode;
		target = _target;
	}

	/* ActionCallback */
	@Override
	public void onResult(Object result, Exception exception)
	{
		switch (mode)
		{
			case 1:
			{
				ResponseCallback self = (ResponseCallback)target;
				
				if (exception == null)
				{
					DwellManager dwell = ((DwellManager)self.target);
					
					// With no stored response there is nothing to replay, so a success does
					// nothing more.
					if (dwell.lastResponse != null)
						dwell.processResponse(dwell.lastResponse);
				}
			}
			break;
			
			case 2:
			{
				SignupCallback self = (SignupCallback)target;
				// The signup callback is told first, even when there is an error, and the
				// broadcast comes after it.
				self.onResult(null, exception);
				
				if (exception == null)
				{
					ResortApp.broadcastAction(AccountManager.profileUpdatedAction);
					ResortApp.logEvent(null, "login");
				}
			}
				break;
			
			default:
			{
				SendEmailListener self = (SendEmailListener)target;
				
				if (exception == null)
					ResortApp.hostActivity.showAlertDialog(self.response.message, "Profile Callback", false, false);
				else
					ResortApp.showError(exception);
			}
				break;
		}
	}

	/* NavigationBarView.OnItemSelectedListener: mode 0 selects the tab of the tapped bottom bar item */
	@Override
	public boolean onNavigationItemSelected(MenuItem item)
	{
		// Menu item ids are barItems indexes, and -1 is the More item.
		((TabViewController)target).selectTab(item.getItemId());
		// Returning true lets the bottom bar show the tapped item as selected.
		return true;
	}
}
