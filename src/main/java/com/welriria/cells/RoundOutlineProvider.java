/*
 * Gives a cell a rounded-rectangle outline, used for clipping and shadows, sized to the cell's
 * current width and height.
 */
package com.welriria.cells;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import app.core.ResortApp;

public final class RoundOutlineProvider extends ViewOutlineProvider {
    public final BaseCell cell;
    public final float cornerRadius;

    public RoundOutlineProvider(BaseCell view, float r) {
        super();
        cell = view;
        cornerRadius = r;
    }

    // Rounds the cell's outline; the radius is scaled by screen density.
    @Override
    public final void getOutline(View cellView, Outline outline) {
        // Uses the stored cell's size, not cellView's. For example, radius 8 at density 2.0 gives
        // 16 px.
        outline.setRoundRect(0, 0, cell.getWidth(), cell.getHeight(), cornerRadius * ResortApp.density);
    }
}
