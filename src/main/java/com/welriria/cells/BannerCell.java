/*
 * Fills a banner tile from NoticeManager's shared notice data instead of the cell's own settings,
 * copying the notice title and URL into the cell dictionary before the title is drawn.
 */
package com.welriria.cells;

import android.content.Context;
import android.widget.TextView;

import app.core.NoticeManager;
import model.ConfigDictionary;

import com.welriria.SNOWKING.R;

public class BannerCell extends BaseCell {

    public BannerCell(Context ctx, ConfigDictionary dictionary) {
        super(ctx, R.layout.cell_banner, dictionary);

        TextView message = (TextView)findViewById(R.id.message);

        NoticeManager noticeMgr = NoticeManager.getInstance();
        ConfigDictionary tileDictionary = noticeMgr.tileDictionary;

        String text = tileDictionary.getString("message");
        String url = tileDictionary.getString("url");
        // Only a non-empty URL keeps the button enabled, and the URL is then saved under "url".
        if (url != null && url.length() > 0) {
            text = text+" Tap for more information\u2026";
            dictionary.setValue(url, "url");
        } else {
            button.setEnabled(false);
        }

        String label = tileDictionary.getString("title");
        if (label == null || label.length() == 0) {
            dictionary.setValue(true, "hideTitle");
        } else {
            dictionary.setValue(label, "shortName");
        }

        // Must follow the dictionary writes above, which decide between shortName and hideTitle.
        this.setTitle();

        if (standardFace != null) {
            message.setTypeface(standardFace);
        }

        message.setText(text);
    }

    public BannerCell(Context context) {
        super(context);
    }
}
