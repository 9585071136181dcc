/*
 * Handles a tap on a notice. Action 0 opens the active popup notice's URL and title in a web view
 * fragment, and any other action starts the Strava uploader's authorization.
 */
package com.welriria.apis;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import app.core.NoticeManager;
import app.core.ResortApp;
import app.core.StravaUploader;

// action codes: 0 popup, others strava auth
public final class NoticeClickListener implements View.OnClickListener {
    public final int action;

    public NoticeClickListener(int act) {
        action = act;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                NoticeManager manager = NoticeManager.getInstance();
                if (manager.isPopupActive()) {
                    try {
                        FragmentManager fm = ResortApp.hostActivity.getSupportFragmentManager();
                        String popupUrl = manager.popupDictionary.optString("url");
                        // Checking the tag first stops repeated taps from stacking a second popup
                        // fragment.
                        if (fm.findFragmentByTag("noticePopup") == null) {
                            WebViewController wvc =
                                    WebViewController.newInstance(popupUrl, manager.popupDictionary.optString("title"));
                            ResortApp.hostActivity.showFragment(wvc, "noticePopup");
                        }
                    } catch (Exception ex) {
                        // Any failure while showing the popup is only printed, so the tap does
                        // nothing instead of crashing.
                        ex.printStackTrace();
                    }
                }
                break;
            default:
                StravaUploader.getInstance().openAuthorization();
        }
    }
}
