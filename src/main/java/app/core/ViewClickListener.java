/*
 * Dispatches a click by the kind given at construction and casts owner and payload to what that
 * kind needs. Kind 0 opens the notice popup's URL in a web view fragment when a payload is
 * present, then dismisses the popup. Kind 2 toggles a camera between its still image and live
 * view. Any other kind launches a home item from the payload, at most once per second.
 */
package app.core;

import android.os.SystemClock;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import model.ConfigDictionary;

import com.welriria.SNOWKING.R;
import com.welriria.apis.CameraController;
import com.welriria.apis.HomeViewController;
import com.welriria.apis.WebViewController;

/** Click listener that stores an owner, a payload and an action identifier. */
public final class ViewClickListener implements View.OnClickListener {

	public final int kind;
	public final Object owner, payload;

	public ViewClickListener(Object owner, Object payload, int kind) {
		this.kind = kind;
		this.owner = owner;
		this.payload = payload;
	}

	/** A listener that needs only its owner (kind 2: a camera's mode button). */
	public ViewClickListener(Object owner, int kind) {
		this(owner, null, kind);
	}

	@Override
	public final void onClick(View v) {
		switch (kind) {
		case 0:
			NoticePopup popup = (NoticePopup) this.owner;
			String stringObj = (String) payload;
			if (stringObj != null) {
				ConfigDictionary configDictionary = popup.notice;
				// The payload only decides whether to open; the URL itself comes from the popup's
				// notice.
				String url = configDictionary.getString("url");
				WebViewController viewController = WebViewController.newInstance(url, ResortApp.appName);
				FragmentManager fragmentManager = ResortApp.hostActivity.getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction
					.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in,
						android.R.anim.fade_out)
					.addToBackStack(viewController.getClass().getName())
					.add(R.id.fragmentContainer, viewController, null)
					.commitAllowingStateLoss();
			}
			// Dismissed whether or not a payload was given, so a null payload acts as a plain
			// close.
			popup.window.dismiss();
			break;
		case 2:
			// a camera's mode button switches between the still image and the live view
			CameraController camera = (CameraController) owner;
			// The camera goes live when its active view is currently hidden; for example, a
			// VISIBLE active view switches back to the still image.
			boolean live = camera.activeView.getVisibility() != View.VISIBLE;
			camera.activeView.setVisibility(live ? View.VISIBLE : View.GONE);
			camera.imageView.setVisibility(live ? View.GONE : View.VISIBLE);
			if (camera.player != null) {
				if (live) {
					camera.player.setMediaItem(camera.mediaSource);
					camera.player.prepare();
					camera.player.play();
				} else {
					camera.player.stop();
				}
			} else if (live) {
				camera.webView.loadUrl(camera.camera.getString("controlURL"));
			}
			camera.updateTitleIcon(camera.camIndex);
			break;
		default:
			// Clicks within 1000 ms of the last recorded launch are ignored, and elapsedRealtime
			// keeps this unaffected by wall-clock changes.
			if (SystemClock.elapsedRealtime() - HomeViewController.getLastClickTime((HomeViewController) owner) > 1000) {
				HomeViewController.setLastClickTime((HomeViewController) owner, SystemClock.elapsedRealtime());
				HomeViewController.launchFragmentFromItem((HomeViewController) owner, (ConfigDictionary) payload);}
			break;
		}
	}
}
