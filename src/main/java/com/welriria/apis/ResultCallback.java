/*
 * Carries asynchronous results and 3D scene touches back to the fragment that created it, choosing
 * the behaviour by kind. In onResult, kind 0 reports a leaderboard post for TrackDetailController,
 * kind 1 finishes a GroupListController refresh and any other kind a GroupMembersController
 * refresh. The owner is cast to the type its kind expects, so a mismatched pair throws
 * ClassCastException.
 */
package com.welriria.apis;

import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.google.ar.sceneform.HitTestResult;
import com.google.ar.sceneform.Scene;

import ee.ActionCallback;
import app.core.ResortApp;

public final class ResultCallback implements ActionCallback, Scene.OnTouchListener {
	
	public final int kind;
	public final androidx.fragment.app.Fragment owner;
	
	public ResultCallback(androidx.fragment.app.Fragment owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public void onResult(Object result, Exception error) {
		switch(kind)
		{
			case 0:
				BaseListFragment ctrl = (TrackDetailController) owner;
				if(error == null)
					Toast.makeText(ctrl.host, "Statistics Posted to Leaderboard", Toast.LENGTH_SHORT).show();
				else
					ResortApp.showError(error);					
				break;
			case 1:
				BaseListFragment groupList = (GroupListController) owner;
				// endRefresh runs before the error check so the refresh also ends on failure.
				groupList.endRefresh();
				if(error == null)
					groupList.dataUpdated();
				else
					ResortApp.showError(error);
				break;
			default:
				BaseListFragment memberList = (GroupMembersController) owner;
				memberList.endRefresh();
				if(error == null)
					memberList.dataUpdated();
				else
					ResortApp.showError(error);
				break;
		}
	}

	/**
	 * Per-gesture state, reset on every ACTION_DOWN.
	 */
	private float downX, downY;
	private boolean tap;

	/**
	 * Kind 3, the 3D track map's touches: each goes to the map's gestures, and a tap (a touch that
	 * neither moved past the touch slop, nor took a second finger, nor lasted a long press) shows or
	 * hides the bars.
	 */
	@Override
	public boolean onSceneTouched(HitTestResult hitTestResult, MotionEvent event) {
		Track3DMapFragment map = (Track3DMapFragment) owner;
		if (map.controller != null)
			map.controller.bindings.onTouch(hitTestResult, event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				tap = true;
				break;
			case MotionEvent.ACTION_MOVE:
				// Straight-line distance from the down point: a move of 6 px across and 8 px down
				// is 10 px, which cancels the tap when the scaled slop is below 10.
				if (Math.hypot(event.getX() - downX, event.getY() - downY) > ViewConfiguration.get(map.host).getScaledTouchSlop())
					tap = false;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				tap = false;
				break;
			case MotionEvent.ACTION_UP:
				if (tap && event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout())
					map.host.syncSystemBars();
				break;
		}
		// Every event is consumed.
		return true;
	}
}
