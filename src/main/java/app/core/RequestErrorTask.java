package app.core;

import okhttp3.Response;

import model.ConfigDictionary;
import net.RequestContext;
import ee.ActionCallback;

public final class RequestErrorTask implements Runnable {
  public final ActionCallback callback;
  public final ConfigDictionary cam;
  public final int requestCode;
  public final Response response;
  public final RequestContext repository;
  public final String url;

  public RequestErrorTask(
      final RequestContext repository,
      final ConfigDictionary cam,
      final Response response,
      final String url,
      final int requestCode,
      final ActionCallback callback) {
    this.repository = repository;
    this.cam = cam;
    this.response = response;
    this.url = url;
    this.requestCode = requestCode;
    this.callback = callback;
  }

  @Override
  public final void run() {
    LeaderManager leader = (LeaderManager) repository.api;
    int code = response.code();
    Exception error =
        LeaderManager.buildErrorFromResponse(
            leader, cam, code, url, null, "GET", requestCode, false);
    if (error != null) {
      if (callback != null) {
        callback.onResult(null, error);
      }
      ResortApp.broadcastWithExtras(LeaderManager.ACTION_LEADER_ERROR, -1, error);
    }
  }
}
