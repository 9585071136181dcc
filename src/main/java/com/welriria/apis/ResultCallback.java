package com.welriria.apis;

import android.widget.Toast;

import ee.ActionCallback;
import app.core.ResortApp;

public final class ResultCallback implements ActionCallback {
	
	public final int kind;
	public final androidx.fragment.app.c0_2 owner;
	
	public ResultCallback(androidx.fragment.app.c0_2 owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public void onComplete(Object result, Exception error) {
		// kind fixes the owner type: 0 TrackDetailController, 1 GroupListController, anything else
		// GroupMembersController. A mismatched owner throws ClassCastException.
		switch(kind)
		{
			// Kind 0 shows a toast on success and does not end a refresh.
			case 0:
				BaseListFragment ctrl = (TrackDetailController) owner;
				if(error == null)
					Toast.makeText(ctrl.host, "Statistics Posted to Leaderboard", Toast.LENGTH_SHORT).show();
				else
					ResortApp.showError(error);					
				break;
			case 1:
				BaseListFragment ctrl2 = (GroupListController) owner;
				ctrl2.endRefresh();
				if(error == null)
					ctrl2.dataUpdated();
				else
					ResortApp.showError(error);
				break;
			default:
				BaseListFragment ctrl3 = (GroupMembersController) owner;
				ctrl3.endRefresh();
				if(error == null)
					ctrl3.dataUpdated();
				break;
		}
	}
}
