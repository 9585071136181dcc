package com.welriria.apis;

import androidx.fragment.app.Fragment;

import tabs.TabItem;
import tabs.TabSelectedListener;

/**
 * tabIndex picks the owner type. 0 means PushViewController and any other value means
 * ProfileDialogFragment, so the owner must match it or the cast fails.
 */
public final class TabChangeListener implements TabSelectedListener
{
    public final int tabIndex;
    public final Fragment owner;
    
    public TabChangeListener(final Fragment owner, final int tabIndex) {
        this.tabIndex = tabIndex;
        this.owner = owner;
    }
    
    private void onTabIgnored(final TabItem tabItem) {
    }
    
    @Override
    public void onTabSelected(final TabItem tabItem) {
        switch (this.tabIndex) {
            case 0: {
                ((PushViewController)this.owner).activeTabIndex = tabItem.position;
                ((PushViewController)this.owner).resetAdapter();
                return;
            }
            default: {
                ((ProfileDialogFragment)this.owner).displayMode = tabItem.position;
                ((ProfileDialogFragment)this.owner).updateForDisplayMode();
                return;
            }
        }
    }
    
    @Override
    public void onTabUnselected(final TabItem tabItem) {
        switch (this.tabIndex) {
            case 0: {
                // For push tabs, unselecting is handled the same as selecting.
                this.onTabSelected(tabItem);
                return;
            }
            default: {
                return;
            }
        }
    }
}
