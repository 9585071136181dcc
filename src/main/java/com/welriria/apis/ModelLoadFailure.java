package com.welriria.apis;

import android.util.Log;
import android.widget.Toast;

import java.util.function.Function;

/** When the 3D map's model fails to load: logs why and tells the user. */
public final class ModelLoadFailure implements Function<Throwable, Void> {
	public final Track3DMapFragment fragment;

	public ModelLoadFailure(Track3DMapFragment fragment) {
		this.fragment = fragment;
	}

	@Override public Void apply(Throwable error) {
		Log.e("Track3DMapFragment", "Unable to load 3D map", error);
		if (fragment.host != null)
			Toast.makeText(fragment.host, "Unable to load 3D map", Toast.LENGTH_LONG).show();
		return null;
	}
}
