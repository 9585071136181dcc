package app.dispatch;

import android.widget.PopupWindow;

import com.welriria.SNOWKING.R;

public final class DismissListener implements PopupWindow.OnDismissListener
{
	public final int mode;
	public final Object target;
	
	public DismissListener(Object _target, int _mode)
	{
		mode = _mode;
		target = _target;
	}
	
	@Override
	public void onDismiss()
	{
		// Mode 0 clears the root view's foreground drawable; any other mode does nothing.
		if (mode == 0)
			((BaseMainActivity)target).findViewById(R.id.rootView).setForeground(null);
	}
}
