/*
 * Builds a list row holder in one of two layouts chosen by viewType. Type 1 inflates a web-text
 * row whose WebView renders HTML through loadHtml. Any other type inflates an image row whose
 * image receives the holder's clicks. The constructor fixes cellView and labelView for the chosen
 * layout, and setItemEnabled and loadHtml cast cellView back to the type that layout stored, so
 * loadHtml fits only type 1 rows.
 */
package com.welriria.apis;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import app.core.ConfigUtils;
import app.core.ResortApp;

import com.welriria.SNOWKING.R;

public abstract class BaseInfoViewHolder extends BaseRowHolder {
    public final Object labelView;
    public final View cellView;
    public final int viewType;

    public BaseInfoViewHolder(BaseListFragment adapter, int viewType) {
        // The layout is picked inside the super call because the base constructor takes the
        // inflated view; viewType 1 gets the web-text layout, every other value the image layout.
        super(adapter, adapter.vInflater.inflate(viewType == 1 ? R.layout.listrow_default_webtext : R.layout.listrow_default_image,
                adapter.recyclerView, false));
        this.viewType = viewType;
        switch(viewType) {
            default: {
                ImageView imageView = itemView.findViewById(R.id.cellImage);
                this.cellView = imageView;
                this.labelView = itemView.findViewById(R.id.textLabel);
                itemView.setOnClickListener(null);
                imageView.setOnClickListener(this);
                break;
            }
            case 1: {
                // The web row has no label view, so labelView holds the fragment instead.
                this.labelView = adapter;
                WebView textView = itemView.findViewById(R.id.webText);
                this.cellView = textView;
                textView.setWebViewClient(new WebPageClient(this, 0));
                textView.setBackgroundColor(ResortApp.resources.getColor(R.color.listItemNormal));
                // Web rows start disabled, and setItemEnabled passes their state to the base
                // handling.
                setItemEnabled(false);
                break;
            }
        }
    }

    @Override
    public void setItemEnabled(boolean enabled) {
        switch (viewType) {
            case 0: {
                ImageView imageView = (ImageView) cellView;
                imageView.setEnabled(enabled);
                break;
            }
            default:
                super.setItemEnabled(enabled);
        }
    }

    public void loadHtml(String htmlString) {
        String html = (htmlString == null) ? "" : htmlString;
        WebView view = (WebView) cellView;
        StringBuilder sb =
                new StringBuilder(ConfigUtils.htmlPrefix);
        sb.append(html);
        html = sb.toString();
        String urlBase = ResortApp.resortApi.settings.optString("urlBase");
        // Relative links in the content resolve against the urlBase setting.
        view.loadDataWithBaseURL(urlBase, html, "text/html", "utf-8", null);
    }
}
