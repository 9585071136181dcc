package com.welriria.apis;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import app.core.ResortApp;

/**
 * The WebViewClient of the app's web views. Kind 1, a WebViewController page: the spinner while a
 * page loads, back and forward enabled as the history allows, web links followed in place and
 * other links (mailto:, tel:, sms:, market:, ...) handed to the apps that take them, and a prompt
 * on an SSL error (SslErrorListener: continue or cancel). Kind 0, the HTML text of a list row
 * (BaseInfoViewHolder): a tapped web link opens as a web page, any other link goes to its app.
 */
public final class WebPageClient extends WebViewClient {
    public final Object owner;
    public final int kind;

    public WebPageClient(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        boolean web = "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
        if (kind == 1 && web) {
            return false;
        }
        if (web) {
            ((BaseInfoViewHolder) owner).adapter.host.showFragment(WebViewController.newInstance(uri.toString(), null));
            return true;
        }
        try {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            ResortApp.showToast(0, "Unable to Open URL");
        }
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (kind == 1) {
            ResortApp.showSpinner("Loading\u2026");
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (kind == 1) {
            WebViewController controller = (WebViewController) owner;
            ResortApp.showSpinner(null);
            controller.backButton.setEnabled(view.canGoBack());
            controller.forwardButton.setEnabled(view.canGoForward());
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        new AlertDialog.Builder(view.getContext())
                .setTitle("Security Warning")
                .setMessage("The site's security certificate is not trusted. Continue anyway?")
                .setPositiveButton("Continue", new SslErrorListener(handler, 0))
                .setNegativeButton("Cancel", new SslErrorListener(handler, 1))
                .show();
    }
}
