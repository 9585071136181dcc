package app.dispatch;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import app.swipe.SwipeHelper;

import o.u1_2;
import o.w1_2;

import s4.h1_2;

/**
 * The target's type must match the mode: BaseMainActivity for 0, SwipeHelper for 1, w1_2
 * otherwise. A mismatch throws ClassCastException.
 */
public final class PopupTouchListener implements View.OnTouchListener
{
	public final int mode;
	public final Object target;
	
	public PopupTouchListener(Object _target, int _mode)
	{
		mode = _mode;
		target = _target;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		switch (mode)
		{
			case 0:
			{
				BaseMainActivity activity = (BaseMainActivity)target;
				activity.emergencyPopup.dismiss();
				activity.emergencyPopup = null;
				// Returning true consumes the touch that closed the popup.
				return true;
			}
			
			case 1:
			{
				SwipeHelper helper = (SwipeHelper)target;
				
				// A swipedPosition of -1 means no row is currently swiped open.
				if (helper.swipedPosition >= 0)
				{
					Point point = new Point((int)event.getRawX(), (int)event.getRawY());
					h1_2 holder = helper.recyclerView.I(helper.swipedPosition);
					
					if (holder != null)
					{
						View itemView = holder.a;
						Rect rect = new Rect();
						itemView.getGlobalVisibleRect(rect);
						
						// Only the row's vertical span is tested, so the touch's x position is
						// ignored.
						if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP
								|| event.getAction() == MotionEvent.ACTION_MOVE)
						{
							// touches inside the swiped row go to the gesture detector, others reset the row
							if (rect.top < point.y && rect.bottom > point.y)
								helper.gestureDetector.onTouchEvent(event);
							else
							{
								// The position is queued before swipedPosition is cleared, because
								// the add reads it.
								helper.resetPositions.add(helper.swipedPosition);
								helper.swipedPosition = -1;
								helper.resetSwipedItems();
							}
						}
					}
				}
				// Returning false lets the view keep handling the touch.
				return false;
			}
			
			default:
			{
				w1_2 popup = (w1_2)target;
				u1_2 runnable = popup.r;
				Handler handler = popup.v;
				PopupWindow window = popup.z;
				int action = event.getAction();
				int x = (int)event.getX();
				int y = (int)event.getY();
				
				// Uses view-relative coordinates. A press inside the popup schedules the runnable
				// after 250 ms, and lifting the finger before then cancels it.
				if (action == MotionEvent.ACTION_DOWN && window != null && window.isShowing() && x >= 0
						&& x < window.getWidth() && y >= 0 && y < window.getHeight())
					handler.postDelayed(runnable, 250L);
				else if (action == MotionEvent.ACTION_UP)
					handler.removeCallbacks(runnable);
				
				return false;
			}
		}
	}
}
