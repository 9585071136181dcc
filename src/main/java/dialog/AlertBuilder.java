/*
 * Collects a dialog's contents in AlertParams and applies them to one wrapped AppCompat
 * AlertDialog.Builder only when create is called, so a field set on params directly counts the
 * same as one set through a setter, as long as it is set before create. Title, message, view, icon
 * and cancelable are passed on every create; buttons and list rows are passed only when given.
 */
package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * Builds an AppCompat alert dialog from public {@link AlertParams} that callers may set directly
 * (builder.params.message = ...). The setters return this builder.
 */
public class AlertBuilder {
    public final AlertParams params;
    private final AlertDialog.Builder builder;

    public AlertBuilder(Context context, int themeResId) {
        this.builder = new AlertDialog.Builder(context, themeResId);
        // params keeps the builder's context, which carries themeResId, so views made from
        // params.context match the dialog's theme.
        this.params = new AlertParams(builder.getContext());
    }

    public AlertBuilder setTitle(CharSequence title) {
        params.title = title;
        return this;
    }

    public AlertBuilder setView(View view) {
        params.view = view;
        return this;
    }

    public AlertBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        params.positiveButtonText = text;
        params.positiveButtonListener = listener;
        return this;
    }

    public AlertBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        params.negativeButtonText = text;
        params.negativeButtonListener = listener;
        return this;
    }

    public AlertBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        params.neutralButtonText = text;
        params.neutralButtonListener = listener;
        return this;
    }

    public AlertDialog create() {
        builder.setIcon(params.iconId)
                .setTitle(params.title)
                .setMessage(params.message)
                .setView(params.view)
                .setCancelable(params.cancelable);
        // A button whose text is null is left out, even if it has a listener.
        if (params.positiveButtonText != null) {
            builder.setPositiveButton(params.positiveButtonText, params.positiveButtonListener);
        }
        if (params.negativeButtonText != null) {
            builder.setNegativeButton(params.negativeButtonText, params.negativeButtonListener);
        }
        if (params.neutralButtonText != null) {
            builder.setNeutralButton(params.neutralButtonText, params.neutralButtonListener);
        }
        // onClickListener wins over onItemClick when both are set, and the chosen listener serves
        // either an adapter or plain items.
        DialogInterface.OnClickListener rowListener = params.onClickListener != null ? params.onClickListener : params.onItemClick;
        // An adapter takes precedence, so items are ignored when both are set.
        if (params.adapter != null) {
            builder.setAdapter(params.adapter, rowListener);
        } else if (params.items != null) {
            builder.setItems(params.items, rowListener);
        }
        return builder.create();
    }
}
