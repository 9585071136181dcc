package app.core;

import model.ConfigDictionary;

/**
 * Runs on the main thread with a successful Strava answer (StravaResponseCallback; kinds 8 and 9
 * are handled alike). A token answer (oauth/token) is kept as the authorization ("stravaData"),
 * a first connection is announced, and a day waiting for it is uploaded. An upload answer
 * (api/v3/uploads) is kept as the last post ("stravaLastPost") and reported.
 */
public final class DetailsController implements Runnable {

    public final StravaResponseCallback callback;
    public final ConfigDictionary json;
    public final int kind;

    public DetailsController(StravaResponseCallback callback, ConfigDictionary json, int kind) {
        this.callback = callback;
        this.json = json;
        this.kind = kind;
    }

    @Override
    public void run() {
        StravaUploader uploader = callback.uploader;
        if (callback.url.contains("oauth/token")) {
            uploader.tokenData = json;
            AppPreferences.putXml("stravaData", json);
            if (callback.url.contains("grant_type=authorization_code")) {
                ResortApp.broadcastAction(StravaUploader.stravaAuthorizedAction);
            }
            if (uploader.activity != null) {
                uploader.uploadActivity(uploader.activity);
            }
        } else {
            uploader.activity = null;
            uploader.lastPost.setValue(json.getString("id"), "id");
            uploader.lastPost.setValue(json.getString("status"), "status");
            AppPreferences.putXml("stravaLastPost", uploader.lastPost);
            ResortApp.showSpinner(null);
            ResortApp.showWarning("Posted to Strava", "\"" + uploader.lastPost.getString("name") + "\" is uploaded. Strava shows it as an activity once it is processed.");
        }
    }
}
