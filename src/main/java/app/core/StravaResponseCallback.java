/*
 * Handles Strava's HTTP answers on OkHttp's thread. The body is parsed into a dictionary. A 2xx
 * answer without an "error" key goes to DetailsController on the main thread (kind 8 for callback
 * kind 0, kind 9 otherwise). Any other answer goes to StravaErrorTask with its status. Network,
 * parse and cast failures go to StravaUploader.postError.
 */
package app.core;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;
import model.ConfigDictionary;

public final class StravaResponseCallback implements Callback {
  public final int kind;
  public final StravaUploader uploader;
  public final String url;

  public StravaResponseCallback(StravaUploader uploader, String url, int kind) {
    this.kind = kind;
    this.uploader = uploader;
    this.url = url;
  }

  /**
   * Both kinds report a failed call the same way.
   */
  @Override
  public final void onFailure(Call call, IOException e) {
    switch (kind) {
      case 0:
        {
          StravaUploader.postError(uploader, e);
          break;
        }
      default:
        {
          StravaUploader.postError(uploader, e);
          break;
        }
    }
  }

  @Override
  public final void onResponse(Call call, Response response) {
    switch (kind) {
      case 0:
        {
          try {
            ResponseBody body = response.body();
            try {
              ConfigDictionary json = (ConfigDictionary) ConfigUtils.parseConfig(body.string());
              // A 2xx status is not enough, because Strava's answer may still hold an error key.
              // That answer is then shown as an error with its status, for example 200.
              if (response.isSuccessful() && !json.map.containsKey("error")) {
                ResortApp.mainHandler.post(new DetailsController(this, json, 8));
              } else {
                int code = response.code();
                Runnable task = new StravaErrorTask(json, code, 0);
                ResortApp.mainHandler.post(task);
              }
            } catch (Throwable e) {
              if (body != null) {
                try {
                  body.close();
                } catch (Throwable suppressed) {
                  e.addSuppressed(suppressed);
                }
              }
              throw e;
            }
            body.close();
          } catch (Exception e) {
            StravaUploader.postError(uploader, e);
          }
          break;
        }
      // Same steps as kind 0; only the DetailsController kind (9) differs.
      default:
        {
          try {
            ResponseBody body = response.body();
            try {
              ConfigDictionary json = (ConfigDictionary) ConfigUtils.parseConfig(body.string());
              if (response.isSuccessful() && !json.map.containsKey("error")) {
                ResortApp.mainHandler.post(new DetailsController(this, json, 9));
              } else {
                int code = response.code();
                Runnable task = new StravaErrorTask(json, code, 0);
                ResortApp.mainHandler.post(task);
              }
            } catch (Throwable e) {
              if (body != null) {
                try {
                  body.close();
                } catch (Throwable suppressed) {
                  e.addSuppressed(suppressed);
                }
              }
              throw e;
            }
            body.close();
          } catch (Exception e) {
            StravaUploader.postError(uploader, e);
          }
          break;
        }
    }
  }
}
