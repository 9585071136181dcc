package dialog;

import android.content.Context;
import android.view.View;

/** The dialog builder under the name some screens use: the same builder as {@link AlertBuilder}. */
public class AlertDialogBuilder extends AlertBuilder {

    public AlertDialogBuilder(Context context, int theme) {
        super(context, theme);
    }

    /** As AlertBuilder's, keeping this type for callers that hold the result as one. */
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
}
