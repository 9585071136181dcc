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

import androidx.media3.ui.PlayerView;

import app.core.AppPreferences;
import app.core.ResortApp;
import app.core.WebcamRepository;
import parcel.ConfigDictionary;

import com.welriria.SNOWKING.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraController extends ImageViewerFragment {

	public ConfigDictionary camera;
	public int camIndex;
	public WebView webView;
	public ViewGroup activeView;
	public PlayerView videoView;
	public i2.c0_2 player;
	public b2.b0_2 mediaSource;
		
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
               
		// toggle active view on title icon tap
        modeButton.setOnClickListener(new ViewClickListener(this, 2));
		
		camIndex = getArguments().getInt("camIndex");
		int camCount = WebcamRepository.getInstance().cams.items.size();
				
		if(camCount > 0)
		{
			// A stale index past the end falls back to the first camera. With no cameras at all,
			// camera and activeView stay null and the toggle stays hidden.
			if(camIndex >= camCount)
				camIndex = 0;
			
			camera = (ConfigDictionary) WebcamRepository.getInstance().cams.objectAt(camIndex);
			fitToScreen = true;

			imageView.setImageBitmap(WebcamRepository.getInstance().getImage(camIndex));
									
			// A video URL wins over a control URL when a camera has both.
			if(camera.getString("videoURL") != null)
			{
				videoView = result.findViewById(R.id.image_video);
				i2.p_2 builder = new i2.p_2(host);
				e2.a_2.j(!builder.u);
				builder.u = true;
				i2.c0_2 exoPlayer = player = new i2.c0_2(builder);
				videoView.setPlayer(exoPlayer);
				
                Uri uri = Uri.parse(camera.getString("videoURL"));
                a3.u_2 sourceBuilder = new a3.u_2();
                na.f0_2 emptyMap = na.h0_2.b;
                na.x0_2 emptyList = na.x0_2.e;
                List streamKeys = Collections.EMPTY_LIST;
                na.x0_2 emptyEntries = na.x0_2.e;
                b2.w_2 liveBuilder = new b2.w_2();
                b2.z_2 defaultMetadata = b2.z_2.a;
                b2.y_2 localConfiguration = uri != null
                        ? new b2.y_2(uri, null, null, streamKeys, emptyEntries, -9223372036854775807L) : null;
                mediaSource = new b2.b0_2("", new b2.v_2(sourceBuilder), localConfiguration, new b2.x_2(liveBuilder),
                        b2.e0_2.B, defaultMetadata);
                
				// activeView is set only for video or web cams; onStart and updateTitleIcon use it
				// to tell whether a toggle exists.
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
		
		setHasOptionsMenu(true);
		return result;
	}
	
	@Override
	public final void onStart() {
		super.onStart();
		// The hint is shown once: the preference is set before the warning, and only cameras with
		// a toggle trigger it.
		if(activeView != null && !AppPreferences.getBooleanPref("pref_videoToggle"))
		{
			AppPreferences.putBoolean2("pref_videoToggle", true);
			ResortApp.showWarning("Video Cams", "Tap camera icon to switch between still image and live video");
		}
		ResortApp.logScreenView("Image", "Cam: " + args.getString("pageTitle"));
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();

		// release the player and its internal playback thread
		i2.c0_2 player = this.player;
		// player is only created for video cams, so still and web cams skip the whole release.
		if(player != null)
		{
			StringBuilder builder = new StringBuilder("Release ")
					.append(Integer.toHexString(System.identityHashCode(player))).append(" [AndroidXMedia3/1.8.0] [")
					.append(e2.y_2.a).append("] [");
			HashSet registeredModules = b2.c0_2.a;
			String moduleNames;
			synchronized (b2.c0_2.class) {
				moduleNames = b2.c0_2.b;
			}
			e2.a_2.t("ExoPlayerImpl", builder.append(moduleNames).append("]").toString());
			player.c0();
			player.C.e();
			player.D.a(false);
			player.E.a(false);
			i2.i0_2 internal = player.m;
			boolean released;
			if (!internal.H && internal.j.getThread().isAlive()) {
				internal.H = true;
				e2.e_2 condition = new e2.e_2(internal.p);
				internal.h.a(7, condition).b();
				released = condition.b(internal.u);
			} else {
				released = true;
			}
			if (!released) {
				player.n.e(10, new com.pushwoosh.inapp.view.i_2(14));
			}
			player.n.d();
			player.k.a.removeCallbacksAndMessages(null);
			w2.d_2 meter = player.v;
			j2.f_2 collector = player.t;
			CopyOnWriteArrayList listeners = (CopyOnWriteArrayList) ((w2.g_2) meter).c.b;
			// Removing from a CopyOnWriteArrayList inside the for-each is allowed; the loop walks
			// a snapshot and cannot throw ConcurrentModificationException.
			for (w2.c_2 listener : (CopyOnWriteArrayList<w2.c_2>) listeners) {
				if (listener.b == collector) {
					listener.c = true;
					listeners.remove(listener);
				}
			}
			i2.a1_2 playbackInfo = player.k0;
			if (playbackInfo.p) {
				player.k0 = playbackInfo.a();
			}
			i2.a1_2 idleInfo = i2.c0_2.M(player.k0, 1);
			player.k0 = idleInfo;
			i2.a1_2 resetInfo = idleInfo.c(idleInfo.b);
			player.k0 = resetInfo;
			resetInfo.q = resetInfo.s;
			player.k0.r = 0L;
			j2.f_2 releasingCollector = player.t;
			e2.u_2 handler = releasingCollector.h;
			e2.a_2.k(handler);
			handler.c(new a9.g_2(releasingCollector, 20));
			player.S();
			Surface surface = player.V;
			// Cleared after release so the surface is not released twice.
			if (surface != null) {
				surface.release();
				player.V = null;
			}
			player.e0 = d2.c_2.c;
		}
	}
	
	public final void updateTitleIcon(int index) {
		String name = WebcamRepository.getInstance().getCamName(index);
		String mode;
		int icon;
		
		// While the live view is visible, the name gets a marker and the button shows the
		// still-image icon to switch back; otherwise it offers the video icon.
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
