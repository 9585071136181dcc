package app.core;

import android.content.DialogInterface;

import model.ConfigDictionary;

/**
 * The buttons of a group invitation: kind 1 joins the group (the membership becomes active),
 * kind 0 declines it (the membership is deleted).
 */
public final class InvitationClickListener implements DialogInterface.OnClickListener {
	public final CloudApi api;
	public final ConfigDictionary membership;
	public final int kind;

	public InvitationClickListener(CloudApi api, ConfigDictionary membership, int kind) {
		this.api = api;
		this.membership = membership;
		this.kind = kind;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (kind == 1) {
			api.setMembershipActive(membership.getString("group_id"), membership.getString("id"), null);
		} else {
			api.deleteGroupMembership(membership, membership.getString("id"));
		}
	}
}
