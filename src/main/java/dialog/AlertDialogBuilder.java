package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/** The dialog builder under the name some screens use: the same builder as {@link AlertBuilder}. */
public class AlertDialogBuilder extends AlertBuilder {

    public AlertDialogBuilder(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public AlertDialogBuilder setTitle(CharSequence title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public AlertDialogBuilder setView(View view) {
        super.setView(view);
        return this;
    }

    @Override
    public AlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        super.setPositiveButton(text, listener);
        return this;
    }

    @Override
    public AlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        super.setNegativeButton(text, listener);
        return this;
    }

    @Override
    public AlertDialogBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        super.setNeutralButton(text, listener);
        return this;
    }

    @Override
    public AlertDialogBuilder positiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        super.positiveButton(text, listener);
        return this;
    }

    @Override
    public AlertDialogBuilder negativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        super.negativeButton(text, listener);
        return this;
    }
}
