/*
 * Handles touches for two kinds of target. Mode 0 dismisses the emergency popup on any touch and
 * consumes the touch. Mode 1 watches touches while a list row is swiped open. Touches inside the
 * swiped row go to the helper's gesture detector, and touches anywhere else close the row.
 */
package app.dispatch;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import app.swipe.SwipeHelper;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The target's type must match the mode: BaseMainActivity for 0, SwipeHelper for 1; other modes
 * do nothing. A mismatch throws ClassCastException.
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
				// Clearing the field marks that no popup is open.
				activity.emergencyPopup = null;
				return true;
			}
			
			case 1:
			{
				SwipeHelper helper = (SwipeHelper)target;
				
				// A swipedPosition of -1 means no row is open, so touches pass through untouched.
				if (helper.swipedPosition >= 0)
				{
					Point point = new Point((int)event.getRawX(), (int)event.getRawY());
					// The holder is null when the row is not currently laid out, and then the
					// touch is ignored.
					RecyclerView.ViewHolder holder = helper.recyclerView.findViewHolderForAdapterPosition(helper.swipedPosition);
					
					if (holder != null)
					{
						View itemView = holder.itemView;
						Rect rect = new Rect();
						itemView.getGlobalVisibleRect(rect);
						
						// Only the vertical bounds are compared. For example, with a row from 200
						// to 300, a touch at y 250 is forwarded and one at y 350 closes the row.
						if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP
								|| event.getAction() == MotionEvent.ACTION_MOVE)
						{
							// touches inside the swiped row go to the gesture detector, others reset the row
							if (rect.top < point.y && rect.bottom > point.y)
								helper.gestureDetector.onTouchEvent(event);
							else
							{
								// The position is queued before it is cleared, so resetSwipedItems
								// can still redraw that row.
								helper.resetPositions.add(helper.swipedPosition);
								helper.swipedPosition = -1;
								helper.resetSwipedItems();
							}
						}
					}
				}
				// Returning false lets the touched view handle the event as well.
				return false;
			}
		}
		return false;
	}
}
