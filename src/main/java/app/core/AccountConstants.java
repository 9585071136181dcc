package app.core;

import android.graphics.drawable.ColorDrawable;

import ee.UrlCacheDelegate;

public abstract class AccountConstants implements UrlCacheDelegate
{
    public final static int NO_ACTION;

    /** The activities feed's refresh setting, read by AppPreferences; the feed keeps no interval of its own. */
    public static int refreshSetting;

    /**
     * NO_ACTION is assigned in this block, so it is not a compile-time constant.
     */
    static
    {
        NO_ACTION = 0;

        /*reading the field makes sure ResortApp is initialized*/
        ColorDrawable drawable = ResortApp.transparentDrawable;
    }
}
