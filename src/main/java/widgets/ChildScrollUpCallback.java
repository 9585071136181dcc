package widgets;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Tells a list page's SwipeRefreshLayout whether its list can still scroll up (kind 6, the only
 * kind built); only at the top of the list does a pull start a refresh.
 */
public final class ChildScrollUpCallback implements SwipeRefreshLayout.OnChildScrollUpCallback {
    public final int kind;

    public ChildScrollUpCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
        return child != null && child.canScrollVertically(-1);
    }
}
