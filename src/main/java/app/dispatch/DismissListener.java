package app.dispatch;

import android.widget.PopupWindow;

import com.welriria.SNOWKING.R;

import n.v_2;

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
		// Mode 0 clears the root view's foreground drawable. Any other mode requires target to be
		// a v_2.
		if (mode == 0)
			((BaseMainActivity)target).findViewById(R.id.rootView).setForeground(null);
		else
			((v_2)target).c();
	}
}
