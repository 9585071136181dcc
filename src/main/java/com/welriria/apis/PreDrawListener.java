/*
 * Stretches a view to fill its parent just before drawing, either a home view (action 0) or a web
 * list controller (any other action). Returning false cancels the current draw so the rescaled
 * layout is drawn instead.
 */
package com.welriria.apis;

import android.view.View;
import android.view.ViewTreeObserver;

import com.welriria.core.HomeView;

public final class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final int action;
    public final Object target;

    public PreDrawListener(Object target, int code) {
        action = code;
        this.target = target;
    }

    @Override
    public final boolean onPreDraw() {
        boolean boolResult = true;
        switch (action) {
            case 0:
                HomeView view = (HomeView) target;
                // A scale above 1 means the view was already stretched; otherwise, e.g. a
                // 1200-pixel parent and an 800-pixel view give 1.5, layout is requested and this
                // frame is skipped.
                if (view.heightScale <= 1.0f) {
                    View parent = (View)view.getParent();
                    int parentHeight = parent.getHeight();
                    int thisHeight = view.getHeight();
                    if (parentHeight > thisHeight) {
                        view.heightScale = (float) parentHeight / thisHeight;
                        view.requestLayout();
                        return false;
                    }
                }
                break;
            default:
                WebListViewController controller = (WebListViewController) target;
                if (WebListViewController.getHeightScale(controller) <= 1.0f)
                    boolResult = controller.computeHeightScale();
        }
        return boolResult;
    }
}
