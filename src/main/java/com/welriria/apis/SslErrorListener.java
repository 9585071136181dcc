/*
 * Answers the dialog shown for a web view certificate error. Action 0 lets the page keep loading,
 * and action 1 or any other value cancels the load through the stored handler.
 */
package com.welriria.apis;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

public final class SslErrorListener implements DialogInterface.OnClickListener {
    public final SslErrorHandler handler;
    public final int action;

    public SslErrorListener(SslErrorHandler eHandler, int action) {
        this.action = action;
        handler = eHandler;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        switch (action) {
            case 0:
                handler.proceed();
                break;
            case 1:
            default:
                handler.cancel();
        }
    }
}
