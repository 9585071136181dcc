/*
 * Receives the results of Pushwoosh calls for PushManager, handling each by mode. Mode 0 success
 * posts MainHandlerTask(manager, 8) to the main handler after 2000 ms. Mode 1 success asks
 * Pushwoosh for the tags through a new mode-2 callback, so registration leads to a tag fetch. The
 * default mode stores the fetched tags on the manager and sends them. Failures are logged or
 * toasted, or they go unreported.
 */
package app.core;

import android.util.Log;

import com.pushwoosh.Pushwoosh;
import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;
import com.pushwoosh.tags.TagsBundle;

public final class PushwooshCallback implements Callback
{
	public final int mode;
	public final PushManager manager;

	public PushwooshCallback(PushManager manager, int mode)
	{
		this.mode = mode;
		this.manager = manager;
	}

	@Override
	public void process(Result result)
	{
		switch(mode)
		{
			case 0 ->
			{
				if(result.isSuccess())
				{
					ResortApp.mainHandler.postDelayed(new MainHandlerTask(manager, 8), 2000);
				}
				else
				{
					Throwable throwable = result.getException();
					if(throwable != null)
					{
						// String.valueOf turns a null message into the text "null" so there is
						// always something to log.
						Log.e("RTPushwooshManager", String.valueOf(throwable.getMessage()));
					}
				}
			}

			case 1 ->
			{
				if(result.isSuccess())
				{
					PushManager manager = this.manager;
					Pushwoosh pushwoosh = manager.pushwoosh;
					if(pushwoosh != null)
					{
						pushwoosh.getTags(new PushwooshCallback(manager, 2));
					}
				}
				else
				{
					Throwable exception = result.getException();
					if(exception != null)
					{
						exception.getMessage();
						ResortApp.showToast(0, "Unable to register for push notifications");
					}
				}
			}

			default ->
			{
				if(result.isSuccess())
				{
					if(result.getData() != null)
					{
						PushManager manager = this.manager;
						// Notes whether tags were unset before this result, so updateDistanceTag
						// runs only on the first successful load, not on every later fetch.
						int nullTags = manager.tags == null ? 1 : 0;
						manager.tags = (TagsBundle) result.getData();
						manager.sendTags();
						if(nullTags != 0)
						{
							manager.updateDistanceTag();
						}
					}
				}
				else
				{
					Throwable exception = result.getException();
					if(exception != null)
					{
						exception.getMessage();
					}
				}
			}
		}
	}
}
