/*
 * Handles the buttons of a web view controller. Code 0 moves forward and code 1 moves back in the
 * page history, and any other code dismisses the controller.
 */
package com.welriria.apis;

import android.view.View;

// uses int codes: 0 = goForward, 1 = goBack
public final class WebNavListener implements View.OnClickListener {
    public final WebViewController controller;
    public final int action;

    public WebNavListener(WebViewController wvc, int act) {
        controller = wvc;
        action = act;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                // The can-go checks make a tap at either end of the history do nothing.
                if (controller.webView.canGoForward())
                    controller.webView.goForward();
                break;
            case 1:
                if (controller.webView.canGoBack())
                    controller.webView.goBack();
                break;
            default:
                controller.dismiss();
        }
    }
}
