/*
 * Shows one resort webcam as a still image and, when the camera's config offers one, a live view
 * to switch to. onCreateView picks the camera from WebcamRepository by the camIndex argument and
 * sets its stored image. It then builds either an ExoPlayer in a PlayerView for a videoURL or a
 * configured WebView for a controlURL, and records that view as activeView. updateTitleIcon
 * derives the title suffix and button icon from whether activeView is visible, and onDestroy
 * releases the player built in onCreateView.
 */
package com.welriria.apis;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import app.core.AppPreferences;
import app.core.ResortApp;
import app.core.ViewClickListener;
import app.core.WebcamRepository;
import model.ConfigDictionary;

import com.welriria.SNOWKING.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraController extends ImageViewerFragment {

	/**
	 * Config of the selected camera; stays null when the repository holds no cameras.
	 */
	public ConfigDictionary camera;
	public int camIndex;
	public WebView webView;
	/**
	 * The live view, video or web, or null when the camera has neither URL; onStart and
	 * updateTitleIcon read null as no live mode to offer.
	 */
	public ViewGroup activeView;
	public PlayerView videoView;
	public ExoPlayer player;
	public MediaItem mediaSource;
		
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
               
		// toggle active view on title icon tap
        modeButton.setOnClickListener(new ViewClickListener(this, 2));
		
		camIndex = getArguments().getInt("camIndex");
		int camCount = WebcamRepository.getInstance().cams.items.size();
				
		if(camCount > 0)
		{
			// An index past the end falls back to the first camera, e.g. camIndex 5 with 3 cameras
			// shows camera 0.
			if(camIndex >= camCount)
				camIndex = 0;
			
			camera = (ConfigDictionary) WebcamRepository.getInstance().cams.get(camIndex);
			fitToScreen = true;

			imageView.setImageBitmap(WebcamRepository.getInstance().getImage(camIndex));
									
			// A videoURL wins over a controlURL when a camera config has both.
			if(camera.getString("videoURL") != null)
			{
				videoView = result.findViewById(R.id.image_video);
				// Kept in the player field so onDestroy can release it.
				ExoPlayer exoPlayer = player = new ExoPlayer.Builder(host).build();
				videoView.setPlayer(exoPlayer);
				
                Uri uri = Uri.parse(camera.getString("videoURL"));
                mediaSource = MediaItem.fromUri(uri);
                
				activeView = videoView;

				// show video toggle
				modeButton.setVisibility(View.VISIBLE);
			}
			else if(camera.getString("controlURL") != null) // web-cam
			{
				webView = result.findViewById(R.id.image_web);
				webView.setWebViewClient(new WebViewClient());
				
				WebSettings settings = webView.getSettings();
				settings.setUseWideViewPort(true);
				settings.setJavaScriptEnabled(true);
                // Compatibility mode lets an HTTPS page still load some HTTP subresources such as
                // images.
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
				
				settings.setBuiltInZoomControls(true);
				settings.setDisplayZoomControls(false);
				 
				settings.setLoadWithOverviewMode(true);
				
                settings.setJavaScriptCanOpenWindowsAutomatically(true);
				settings.setMediaPlaybackRequiresUserGesture(true);
				
				webView.setWebChromeClient(new WebChromeClient());
				
				activeView = webView;

				// show video toggle
				modeButton.setVisibility(View.VISIBLE);
			}
		}
		
		// the mode button starts with the icon of the view it switches to
		if(activeView != null)
			updateTitleIcon(camIndex);

		setHasOptionsMenu(true);
		return result;
	}
	
	@Override
	public final void onStart() {
		super.onStart();
		// The flag is stored before the warning, so the hint appears only while the preference is
		// unset, not on every start.
		if(activeView != null && !AppPreferences.getBooleanPref("pref_videoToggle"))
		{
			AppPreferences.putBoolean("pref_videoToggle", true);
			ResortApp.showWarning("Video Cams", "Tap camera icon to switch between still image and live video");
		}
		ResortApp.logScreenView("Image", "Cam: " + arguments.getString("pageTitle"));
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();

		// release the player and its internal playback thread
		ExoPlayer player = this.player;
		// Null when the camera had no videoURL; the field is cleared after release so a later
		// onDestroy does not release it again.
		if(player != null)
		{
			player.release();
			this.player = null;
		}
	}
	
	public final void updateTitleIcon(int index) {
		String name = WebcamRepository.getInstance().getCamName(index);
		String mode;
		int icon;
		
		// A visible live view means live mode is showing: the name gets a marker suffix and the
		// button shows the still icon to switch back; otherwise it shows the movie icon.
		if(activeView != null && activeView.getVisibility() == View.VISIBLE) {
			mode = " \u25C9";
			icon = R.drawable.cam_still;
		}
		else {
			mode = "";
			icon = R.drawable.cam_movie;
		}
		
		nameView.setText(name + mode);
		modeButton.setImageResource(icon);
	}
}
