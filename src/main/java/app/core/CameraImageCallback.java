package app.core;

import android.graphics.Bitmap;

import model.ConfigDictionary;
import model.NumberValue;
import results.ResultCallback;

/** Callback that populates a WebcamRepository's image cache when a camera image is fetched. */
public final class CameraImageCallback extends ResultCallback {

	public final ConfigDictionary camera;
	public final int cameraIndex;
	public final String camUrl;
	public final WebcamRepository owner;

	public CameraImageCallback(WebcamRepository owner, int cameraIndex, ConfigDictionary camera, String camUrl) {
		this.owner = owner;
		this.cameraIndex = cameraIndex;
		this.camera = camera;
		this.camUrl = camUrl;
	}

	/** Called when the HTTP request completes with an error status.
	 * Falls back to the placeholder image if the camera URL failed and a placeholder exists. */
	@Override
	public final void onStatusError(int status) {
		if (camUrl.equals(camera.getString("camURL")) && camera.getString("placeholderURL") != null) {
			owner.loadImage(cameraIndex, true);
			return;
		}
		ResortApp.broadcastWithExtras(WebcamRepository.camUpdatedAction, 512 | cameraIndex, null);
		camera.remove("request");
	}

	/** Called when the request fails. */
	@Override
	public final void onFailure(Exception e) {
		e.printStackTrace();
		ResortApp.broadcastWithExtras(WebcamRepository.camUpdatedAction, 512 | cameraIndex, null);
		camera.remove("request");
	}

	/** Called when the image is fetched successfully.  Stores the bitmap in the cache,
	 * updates the timestamp, and broadcasts the camera update if the camera is still listed. */
	@Override
	public final void onSuccess(Object bitmap) {
		WebcamRepository owner = this.owner;
		int cameraIndex = this.cameraIndex;
		owner.imageCache.put(String.format("cam_image%d", cameraIndex), (Bitmap) bitmap);
		this.camera.put("date", new NumberValue(System.currentTimeMillis()));
		if (owner.cams.items.indexOf(this.camera) >= 0) {
			ResortApp.broadcastWithExtras(WebcamRepository.camUpdatedAction, cameraIndex, null);
		}
		this.camera.remove("request");
	}
}
