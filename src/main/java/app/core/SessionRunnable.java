/*
 * Finishes a DriveMirrorManager step, usually once posted back to the main thread. flags is an
 * array, so flags[0] is read when run() executes and sees any value written after construction.
 */
package app.core;

public final class SessionRunnable implements Runnable
{
	public final DriveMirrorManager owner;
	public final boolean[] flags;
	public final int mode;

	public SessionRunnable(DriveMirrorManager manager, boolean[] flags, int mode)
	{
		this.mode = mode;
		owner = manager;
		this.flags = flags;
	}

	@Override
	public void run()
	{
		switch(mode)
		{
			case 0 ->
			{
				boolean enabled = flags[0];

				// ready is set to the opposite of enabled, so switching sync on clears it and
				// switching sync off sets it.
				DriveMirrorManager.ready = !enabled;
				owner.syncEnabled = enabled;

				ResortApp.showSpinner(null);
				StorageMode.refreshSelection();
			}

			default ->
			{
				boolean signedIn = flags[0];
				if(signedIn)
				{
					// Marks the app as not loaded before the file listing starts, so data is
					// treated as stale until the listing completes.
					ResortApp.loaded = false;
					owner.listFiles();
				}

				ResortApp.showSpinner(null);
			}
		}
	}
}
