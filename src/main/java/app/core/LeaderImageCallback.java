package app.core;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.welriria.apis.IndexPath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import model.ConfigDictionary;
import model.JsonValue;
import results.ResultCallback;

/**
 * A downloaded picture for a list row, kept in target for the next bind. Kind 0: a leader's
 * picture from the cloud API (JSON with "profile_image" in base64), announced with
 * ACTION_LEADER_IMAGE_LOADED. Kind 1: a campaign or milestone badge (a bitmap), announced with
 * ACTION_LEADER_CAMPAIGN_IMAGE_LOADED. The broadcast carries the row's index path.
 */
public final class LeaderImageCallback extends ResultCallback {
	public final File target;
	public final IndexPath tag;
	public final int kind;

	public LeaderImageCallback(File target, IndexPath tag, int kind) {
		this.target = target;
		this.tag = tag;
		this.kind = kind;
	}

	@Override
	public void onSuccess(Object result) {
		try (OutputStream out = new FileOutputStream(target)) {
			if (kind == 0) {
				JsonValue json = ConfigUtils.parseJson((String) result);
				String image = json instanceof ConfigDictionary ? ((ConfigDictionary) json).getString("profile_image") : (String) result;
				out.write(Base64.decode(image, Base64.DEFAULT));
			} else if (result instanceof Bitmap) {
				((Bitmap) result).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		} catch (IOException | RuntimeException e) {
			Log.w("LeaderImageCallback", "image not stored", e);
			target.delete();
			return;
		}
		ResortApp.broadcastWithExtras(kind == 0 ? CloudApi.ACTION_LEADER_IMAGE_LOADED
				: CloudApi.ACTION_LEADER_CAMPAIGN_IMAGE_LOADED, 0, tag);
	}

	@Override
	public void onStatusError(int status) {
		Log.w("LeaderImageCallback", "image request failed: " + status);
	}

	@Override
	public void onFailure(Exception e) {
		Log.w("LeaderImageCallback", "image request failed", e);
	}
}
