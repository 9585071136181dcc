/*
 * Tab listener shared by two screens and chosen by kind. It copies the tab position into the
 * owner's state and then refreshes the owner: activeTabIndex and the adapter for a
 * PushViewController, or displayMode and the form for a ProfileDialogFragment.
 */
package com.welriria.apis;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

/**
 * kind picks the owner type. 0 means PushViewController and any other value means
 * ProfileDialogFragment, so the owner must match it or the cast fails.
 */
public final class TabChangeListener implements TabLayout.OnTabSelectedListener
{
    public final int kind;
    public final Fragment owner;
    
    public TabChangeListener(final Fragment owner, final int kind) {
        this.kind = kind;
        this.owner = owner;
    }
    
    private void onTabIgnored(final TabLayout.Tab tabItem) {
    }
    
    @Override
    public void onTabSelected(final TabLayout.Tab tabItem) {
        switch (this.kind) {
            case 0: {
                ((PushViewController)this.owner).activeTabIndex = tabItem.getPosition();
                ((PushViewController)this.owner).resetAdapter();
                return;
            }
            default: {
                ((ProfileDialogFragment)this.owner).displayMode = tabItem.getPosition();
                ((ProfileDialogFragment)this.owner).updateForDisplayMode();
                return;
            }
        }
    }
    
    @Override
    public void onTabUnselected(final TabLayout.Tab tabItem) {
        switch (this.kind) {
            case 0: {
                // For kind 0, the tab being left also runs the selection path with its own
                // position, so the push list is reset then too.
                this.onTabSelected(tabItem);
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Reselecting the current tab changes nothing for either kind.
     */
    @Override
    public void onTabReselected(final TabLayout.Tab tabItem) {
    }
}
