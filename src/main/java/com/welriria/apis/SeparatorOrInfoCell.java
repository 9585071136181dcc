package com.welriria.apis;

import android.view.View;
import android.view.ViewGroup;

import app.core.ResortApp;
import app.core.WebcamRepository;
import model.ConfigDictionary;

/**
 * Cell that either spaces apart the webcam snapshots or carries the "More Information…"
 * prompt depending on the list it is bound into.
 */
public final class SeparatorOrInfoCell extends SimpleCellHolder {

    public final int kind;

    public SeparatorOrInfoCell(BaseListFragment listController, int kind) {
        super(listController);
        this.kind = kind;
    }

    @Override
    public void bind(IndexPath indexPath) {
        View view;
        switch (kind) {

            // ---- Separator between cams …
            case 0:
                ConfigDictionary plist = WebcamRepository.getInstance().camList;
                // itemSeparator is scaled by density and truncated to whole pixels. For example, 8
                // at density 2.75 gives 22, and 5 gives 13 (13.75 truncated).
                float separatorSize = plist.getFloat("itemSeparator");
                view = this.itemView;
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                lp.height = (int)(separatorSize * ResortApp.density);
                view.setLayoutParams(lp);
                // A separator only spaces the cams apart, so it is never clickable.
                setItemEnabled(false);
                break;

            // ---- "More Information …" footer …
            default:
                labelView.setText("More Information\u2026");
                break;
        }
    }
}
