/*
 * Draws the divider drawable under each visible row during onDraw. Rows marked no_divider, section
 * headers, section footers and the row just above a header are skipped.
 */
package com.welriria.apis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welriria.SNOWKING.R;

/**
 * The thin horizontal line drawn between adjacent list rows, as a RecyclerView item decoration.
 */
public final class ListDividerDecoration extends RecyclerView.ItemDecoration {

    public final Drawable divider;

    public ListDividerDecoration(Context context) {
        // The drawable is loaded once and its bounds are reset for each row it draws.
        divider = ContextCompat.getDrawable(context, R.drawable.divider_listrow);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            int id = child.getId();
            // The last visible child has no next view, so it uses 0 and still gets a divider
            // unless its own id excludes it.
            int nextId = (i < count - 1) ? parent.getChildAt(i + 1).getId() : 0;
            // Skipping the row before a header keeps a line from sitting directly above that
            // header.
            if (id == R.id.no_divider || id == R.id.sectionHeader || id == R.id.sectionFooter
                    || nextId == R.id.sectionHeader) {
                continue;
            }
            // Every child must carry RecyclerView.LayoutParams, or this cast throws.
            ViewGroup.MarginLayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            int left = child.getPaddingLeft();
            int right = child.getWidth() - child.getPaddingRight();
            // Example: a child bottom of 200, a bottom margin of 4 and a divider height of 1 give
            // bounds 204 to 205, inset left and right by the child's padding.
            int top = child.getBottom() + lp.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }
}
