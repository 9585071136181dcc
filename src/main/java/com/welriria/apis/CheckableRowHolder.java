package com.welriria.apis;

import android.widget.CheckBox;
import android.widget.TextView;

/**
 * View holder for a row with a label and a check box.
 */
public final class CheckableRowHolder {

    /**
     * A plain field holder. Both views stay null until the code that inflates the row assigns
     * them.
     */
    public TextView titleView;
    public CheckBox checkBox;
}
