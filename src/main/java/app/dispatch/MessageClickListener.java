package app.dispatch;

import android.content.DialogInterface;

public final class MessageClickListener implements DialogInterface.OnClickListener
{
	public final int mode;
	public final BaseMainActivity m;
	public final String message;

	public MessageClickListener(BaseMainActivity _m, String _message, int _mode)
	{
		mode = _mode;
		m = _m;
		message = _message;
	}

	@Override
	public void onClick(DialogInterface dialog, int id)
	{
		// Both branches make the same call, so mode has no effect here.
		switch (mode)
		{
			case 0:
				m.requestPermission(message);
				break;
				
			default:
				m.requestPermission(message);
				break;
		}
	}
}
