package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;

/**
 * What an {@link AlertBuilder} puts in its dialog. Callers set these fields directly; the builder
 * hands them to AppCompat's AlertDialog.Builder when it creates the dialog.
 */
public final class AlertParams {
    /** The themed context of the dialog. */
    public final Context context;
    public int iconId;
    public CharSequence title;
    public CharSequence message;
    public View view;
    public CharSequence positiveButtonText;
    public DialogInterface.OnClickListener positiveButtonListener;
    public CharSequence negativeButtonText;
    public DialogInterface.OnClickListener negativeButtonListener;
    public CharSequence neutralButtonText;
    public DialogInterface.OnClickListener neutralButtonListener;
    /** List rows: items, or adapter when set; a tap goes to onClickListener (or onItemClick). */
    public CharSequence[] items;
    public ListAdapter adapter;
    public DialogInterface.OnClickListener onClickListener;
    public DialogInterface.OnClickListener onItemClick;
    public boolean cancelable = true;

    public AlertParams(Context context) {
        this.context = context;
    }
}
