/*
 * Shows one image in a zoomable TouchImageView with a title, a close button and a mode button.
 * onCreate captures the host activity, and onCreateView builds the views and caps zoom at the
 * screen density. A ZoomLayoutChangeListener of kind 0 then sets the minimum and starting zoom
 * each time the image view is laid out. The two boolean fields are shared with that listener:
 * fitToScreen picks the starting zoom, and zoomApplied makes it apply only once.
 */
package com.welriria.apis;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.core.ResortApp;
import app.dispatch.BaseMainActivity;

import com.welriria.SNOWKING.R;
import com.welriria.core.TouchImageView;

public class ImageViewerFragment extends Fragment implements app.ui.BarsListener {
	public boolean zoomApplied, fitToScreen;
	public BaseMainActivity host;
	public ImageButton modeButton;
	public TouchImageView imageView;
	public TextView nameView;
	/**
	 * The same Bundle that was passed to setArguments, kept as a field so keys can be added
	 * without calling getArguments; rotatable is set true for every instance.
	 */
	public final Bundle arguments;
	
	public ImageViewerFragment() {
		this.setArguments(new Bundle());
		this.arguments = getArguments();
		this.arguments.putBoolean("rotatable", true);
	}
	
	@Override public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.host = (BaseMainActivity)this.getActivity();
	}
	
    /**
     * Always leaves fullscreen mode, whatever value of show is passed.
     */
    @Override public final void showBars(boolean show) {
    	this.host.setFullscreen(false);
    }
    	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragview_image, container, false);
		this.imageView = (TouchImageView)view.findViewById(R.id.imageView);
		this.nameView = (TextView)view.findViewById(R.id.name);
		this.nameView.setText(this.getArguments().getString("pageTitle"));
		ImageButton closeButton = (ImageButton)view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new ButtonClickListener(this, 4));
		this.modeButton = (ImageButton)view.findViewById(R.id.modeButton);
        // fit the zoom range to the view whenever the layout changes
		this.imageView.addOnLayoutChangeListener(new ZoomLayoutChangeListener(this, 0));
		// The upper zoom limit equals the screen density, the same factor the layout listener uses
		// as the starting zoom for images shorter than the view.
		this.imageView.setMaxZoom(ResortApp.density);
		return view;
	}

}
