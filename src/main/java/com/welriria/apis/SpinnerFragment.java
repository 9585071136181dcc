/*
 * Shows a progress spinner screen with an optional message, which must be set on the message field
 * before the view is created.
 */
package com.welriria.apis;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welriria.SNOWKING.R;

public class SpinnerFragment extends androidx.fragment.app.Fragment {
    public String message;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragview_spinner, container, false);
        TextView messageView = view.findViewById(R.id.spinnerMessage);
        // A null or empty message hides the text view so the spinner stands alone.
        if (this.message == null || this.message.isEmpty())
            messageView.setVisibility(View.GONE);
        else
            messageView.setText(this.message);
        setHasOptionsMenu(false);
        return view;
    }
}
