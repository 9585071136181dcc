/*
 * Handles buttons of the group members dialog. kind 0 opens the system contact picker, filtered to
 * e-mail entries, and does so only when ensurePermission for READ_CONTACTS returns true. The pick
 * comes back to the controller with request code 121. Any other kind passes the raw text of the
 * controller's emailField to addMembersByEmail.
 */
package com.welriria.apis;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;

/**
 * Listener for the group members dialog: either picks a contact's e-mail address or adds the
 * members typed into the e-mail field.
 */
public final class ContactPickDialogListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final GroupMembersController host;

    public ContactPickDialogListener(GroupMembersController host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        GroupMembersController controller;
        Intent intent;
        switch (kind) {
            case 0:
                controller = host;
                // When ensurePermission returns false, no picker is started from this tap.
                if (controller.host.ensurePermission(Manifest.permission.READ_CONTACTS)) {
                    intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    intent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
                    // The controller receives the chosen e-mail under request code 121, so its
                    // result handling must check that code.
                    controller.startActivityForResult(intent, 121);
                }
                return;
            default:
                controller = host;
                // The text is passed unparsed, so splitting and validation depend on
                // addMembersByEmail.
                controller.addMembersByEmail(controller.emailField.getText().toString());
        }
    }
}
