/*
 * Builds and shows a titled list dialog for one lift's status dictionary and logs a screen view
 * for it, all from the constructor.
 */
package com.welriria.apis;

import com.welriria.SNOWKING.R;

import app.core.ConfigUtils;
import app.core.ResortApp;
import androidx.appcompat.app.AlertDialog;
import dialog.AlertBuilder;
import dialog.AlertParams;
import app.dispatch.BaseMainActivity;
import app.dispatch.ListAdapter;
import app.dispatch.PromptDialogListener;
import model.ConfigDictionary;

public final class LiftDetailDialog extends AlertDialog {
    public LiftDetailDialog(BaseMainActivity activity, ConfigDictionary liftStatus) {
        super(activity, 0);
        // The adapter turns the lift's status dictionary into the dialog's rows.
        ListAdapter adapter = new ListAdapter(activity, liftStatus);
        AlertBuilder alertDialogBuilder = new AlertBuilder(activity, R.style.DialogTheme);
        AlertBuilder titledBuilder = alertDialogBuilder.setTitle(ConfigUtils.formatName(liftStatus.getString("name")));
        PromptDialogListener listener = new PromptDialogListener(23);
        AlertParams params = titledBuilder.params;
        params.adapter = adapter;
        params.onClickListener = listener;
        AlertDialog dialog = alertDialogBuilder.create();
        // A transparent selector keeps tapped rows from showing a highlight.
        dialog.getListView().setSelector(R.drawable.transparent);
        activity.showAlertDialog(dialog, "LiftDetailAlert", true, false);
        // Logged under the lift's raw name, not the formatted title.
        ResortApp.logScreenView("Report", "Lift: " + liftStatus.getString("name"));
    }
}
