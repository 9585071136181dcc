package app.core;

import android.graphics.drawable.ColorDrawable;

import ee.AccountConstantsBase;

public abstract class AccountConstants implements AccountConstantsBase
{
    public final static int NO_ACTION;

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
