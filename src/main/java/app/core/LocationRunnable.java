/*
 * Carries out one location task for LocationTracker, picked by mode, usually when posted to the
 * tracker's handler. Mode 0 reports the latest fix to CloudApi and reposts itself every 6000 ms
 * while trackingMode has bit 8 set. Modes 1 and 2 pass fixed request values to updateTracking,
 * mode 2 after starting a new track. Any other mode carries out a deferred request saved in
 * pendingRequest or pendingListener.
 */
package app.core;

import android.location.Location;

import model.ConfigDictionary;

public final class LocationRunnable implements Runnable
{
	public final int mode;
	public final LocationTracker tracker;

	public LocationRunnable(LocationTracker owner, int mode)
	{
		this.mode = mode;
		tracker = owner;
	}

	@Override
	public void run()
	{
		switch(mode)
		{
			case 0 ->
			{
				Location location = tracker.lastLocation;
				// Sends a fix only if it is newer than the last one sent; lastSuspendCheck is then
				// set to that fix's time, so an unchanged location is not posted twice.
				if(location != null && location.getTime() > tracker.lastSuspendCheck)
				{
					CloudApi leaderManager = CloudApi.getInstance();
					Location current = tracker.lastLocation;

					ConfigDictionary coordinates = new ConfigDictionary();
					coordinates.setDouble(current.getLatitude(), "latitude");
					coordinates.setDouble(current.getLongitude(), "longitude");

					ConfigDictionary body = new ConfigDictionary();
					body.put("urr_location", coordinates);
					leaderManager.sendRequest(body, "users/" + leaderManager.userExternalId + "/urr_locations", "POST");

					tracker.lastSuspendCheck = tracker.lastLocation.getTime();
				}

				/*keeps reporting while mode bit 8 is set*/
				if((tracker.trackingMode & 8) > 0)
				{
					tracker.handler.postDelayed(this, 6000);
				}
			}

			case 1 -> tracker.updateTracking(17);

			case 2 ->
			{
				tracker.startNewTrack();
				if(ResortApp.inForeground)
				{
					tracker.updateTracking(4);
				}
			}

			default ->
			{
				int request = tracker.pendingRequest;
				if(request > 0)
				{
					tracker.updateTracking(request);
				}
				else
				{
					tracker.requestCurrentLocation(tracker.pendingListener, true);
				}

				// Cleared after either path so a deferred request runs only once.
				tracker.pendingRequest = 0;
			}
		}
	}
}
