/*
 * Stand-in for Sceneform's model loading (stubs/android; Sceneform, a renderer, is not served here):
 * the members the app calls. build reads the model's file; a file that is missing or is not a glTF
 * 2.0 document fails the load. Nothing is drawn.
 */
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

public class ModelRenderable extends Renderable {
	/** The glTF document that was loaded. */
	public final JSONObject gltf;

	private ModelRenderable(JSONObject gltf) {
		this.gltf = gltf;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {
		private Uri source;
		private boolean filamentGltf;

		public Builder setSource(Context context, Uri sourceUri, boolean enableCaching) {
			source = sourceUri;
			return this;
		}

		public Builder setIsFilamentGltf(boolean isFilamentGltf) {
			filamentGltf = isFilamentGltf;
			return this;
		}

		public CompletableFuture<ModelRenderable> build() {
			CompletableFuture<ModelRenderable> future = new CompletableFuture<ModelRenderable>();
			try {
				if (!filamentGltf)
					throw new IllegalStateException("only glTF models load here");
				String text = new String(Files.readAllBytes(new File(source.getPath()).toPath()), StandardCharsets.UTF_8);
				JSONObject gltf = new JSONObject(text);
				if (!"2.0".equals(gltf.getJSONObject("asset").optString("version")))
					throw new IllegalArgumentException("not a glTF 2.0 model: " + source);
				future.complete(new ModelRenderable(gltf));
			} catch (Exception e) {
				future.completeExceptionally(e);
			}
			return future;
		}
	}
}
