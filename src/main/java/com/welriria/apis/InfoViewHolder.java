/*
 * Loads HTML or a web page into an info cell, with mode choosing the source: 0 is a conditions
 * section, 1 is an event description, and any other value is a contact field. The controller is
 * cast to the adapter class that matches the mode.
 */
package com.welriria.apis;

import android.webkit.WebSettings;
import android.webkit.WebView;

import app.core.ConditionsManager;
import model.ConfigDictionary;

public final class InfoViewHolder extends BaseInfoViewHolder {

    public final int mode;
    public final BaseListFragment controller;

    public InfoViewHolder(final BaseListFragment controller, int mode) {
        super(controller, 1);
        this.mode = mode;
        this.controller = controller;
    }

    @Override
    public final void bind(IndexPath ip) {
        switch (mode) {
            case 0:
                ConfigDictionary section = (ConfigDictionary) ConditionsViewController.getSections((ConditionsViewController) controller).get(ip.section);
                // A section with a "url" loads that page in the cell, which must then be a
                // WebView. JavaScript and automatic image loading are turned on first.
                if(section.map.containsKey("url")) {
                    String url = section.getString("url");
                    WebView webView = (WebView) cellView;
                    WebSettings webSettings = webView.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setLoadsImagesAutomatically(true);
                    webView.loadUrl(url);
                }
                else {
                    ConditionsManager conditionsManager = ConditionsManager.getInstance();
                    String displayKey = section.getString("displayKey");

                    ConfigDictionary entry = conditionsManager.displayValues.getDictionary(displayKey);
                    String html = null;
                    // With no display value for the section's key, or a null value, nothing is
                    // loaded and the cell keeps its current content.
                    if(entry != null) {
                        html = entry.getString("value");
                    }
                    if(html != null) {
                        loadHtml(html);
                    }
                }
                break;
            case 1:
                // Event rows always show the event's "eventDescription".
                String html = ((EventAdapter) controller).event.getString("eventDescription");
                loadHtml(html);
                break;
            default:
                ContactAdapter contactAdapter = (ContactAdapter) controller;
                // visibleRows maps the row to the contact key whose HTML is shown.
                String key = (String) contactAdapter.visibleRows.get(ip.row);
                html = contactAdapter.contact.getString(key);
                loadHtml(html);
                break;
        }
    }
}
