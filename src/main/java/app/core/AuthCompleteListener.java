package app.core;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.firebase.appcheck.AppCheckToken;
import ee.ActionCallback;

/**
 * kind 0 finishes sign-in through ResortApp.authenticate and passes null on failure. Other kinds
 * report only failures.
 */
public final class AuthCompleteListener implements OnCompleteListener, ActionCallback
{
	public final int kind;
	public final ActionCallback callback;

	public AuthCompleteListener(ActionCallback callback, int kind)
	{
		this.kind = kind;
		this.callback = callback;
	}

	@Override
	public void onResult(Object result, Exception error)
	{
		// When a callback exists, every result is forwarded with a null value. The toast appears
		// only when there is no callback and error is set.
		if(callback != null)
		{
			callback.onResult(null, error);

			return;
		}

		if(error != null)
		{
			ResortApp.showToast(0, "The user could not be authenticated.");
		}
	}

	@Override
	public void onComplete(Task task)
	{
		switch(kind)
		{
			case 0 ->
			{
				if(task.isSuccessful())
				{
					ResortApp.authenticate(((AppCheckToken) task.getResult()).getToken(), callback);
				}
				else
				{
					ResortApp.authenticate(null, callback);
				}
			}

			default ->
			{
				if(!task.isSuccessful())
				{
					if(callback != null)
					{
						callback.onResult(null, task.getException());
					}
					else
					{
						ResortApp.showError(task.getException());
					}
				}
			}
		}
	}
}
