/*
 * Base holder for rows of a BaseListFragment list. The constructor makes the row view its own
 * click target and registers it for the fragment's context menu. currentItem turns the holder's
 * adapter position into an IndexPath through the fragment's rootAdapter, and onClick uses that
 * path to send each accepted tap to one of the fragment's tapped callbacks. Subclasses supply bind
 * to fill the row for an IndexPath.
 */
package com.welriria.apis;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welriria.SNOWKING.R;

public abstract class BaseRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{
    public final BaseListFragment adapter;
    
    public BaseRowHolder(final BaseListFragment adapter, final View view) {
        super(view);
        this.adapter = adapter;
        view.setOnClickListener(this);
        adapter.registerForContextMenu(view);
    }
    
    /**
     * Colors every TextView below view, including subclasses such as Button, and descends through
     * nested groups. view itself is not colored even when it is a TextView, and a view that is not
     * a group is left alone.
     */
    public static void setTextColorRecursive(final View view, final int textColor) {
        if (view instanceof ViewGroup) {
            final ViewGroup viewGroup = (ViewGroup)view;
            final int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; ++i) {
                final View child = viewGroup.getChildAt(i);
                if (child instanceof TextView) {
                    ((TextView)child).setTextColor(textColor);
                }
                else if (child instanceof ViewGroup) {
                    setTextColorRecursive(child, textColor);
                }
            }
        }
    }
    
    public abstract void bind(final IndexPath indexPath);
    
    public final IndexPath currentItem() {
        // NO_POSITION comes back while the row has no position, for example after its item was
        // removed, and then no IndexPath is produced.
        int n = getBindingAdapterPosition();
        if (n != RecyclerView.NO_POSITION) {
            return this.adapter.rootAdapter.indexPathAt(n);
        }
        return null;
    }
    
    @Override
    public void onClick(final View view) {
        final long elapsedRealtime = SystemClock.elapsedRealtime();
        final BaseListFragment adapter = this.adapter;
        // ignore taps that follow the previous one within a second
        if (elapsedRealtime - BaseListFragment.getLastClickTime(adapter) > 1000L) {
            // The time is stored before currentItem is checked, so a tap on a row with no position
            // still starts a new window, while ignored taps never move it. Example: after an
            // accepted tap at 5000 ms, a tap at 5800 is ignored and one at 6100 is accepted, since
            // 1100 > 1000.
            BaseListFragment.setLastClickTime(adapter, SystemClock.elapsedRealtime());
            final IndexPath currentItem = this.currentItem();
            if (currentItem != null) {
                // A negative row marks a section header. Otherwise the accessory id goes to
                // tappedAccessoryAt, a view with no tag goes to tappedAt, and a tagged view goes
                // to tappedButtonAt with the tag's text naming the button.
                if (currentItem.row < 0) {
                    adapter.tappedHeaderAt(currentItem.section);
                }
                else if (view.getId() == R.id.cellImageAccessory) {
                    adapter.tappedAccessoryAt(currentItem);
                }
                else if (view.getTag() == null) {
                    adapter.tappedAt(currentItem);
                }
                else {
                    adapter.tappedButtonAt(currentItem, view.getTag().toString());
                }
            }
        }
    }
    
    public void setItemEnabled(final boolean enabled) {
        this.itemView.setEnabled(enabled);
    }
}
