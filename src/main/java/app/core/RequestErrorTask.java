/*
 * Turns a failed GET's status code and error body into an exception through
 * CloudApi.mapResponseError. That exception then goes two ways: to the optional callback and, as
 * an ACTION_LEADER_ERROR broadcast, to whoever listens for it.
 */
package app.core;

import okhttp3.Response;

import model.ConfigDictionary;
import net.RequestContext;
import ee.ActionCallback;

public final class RequestErrorTask implements Runnable {
  public final ActionCallback callback;
  public final ConfigDictionary errorBody;
  public final int authMode;
  public final Response response;
  public final RequestContext requestContext;
  public final String url;

  public RequestErrorTask(
      final RequestContext requestContext,
      final ConfigDictionary errorBody,
      final Response response,
      final String url,
      final int authMode,
      final ActionCallback callback) {
    this.requestContext = requestContext;
    this.errorBody = errorBody;
    this.response = response;
    this.url = url;
    this.authMode = authMode;
    this.callback = callback;
  }

  @Override
  public final void run() {
    // The request context's api must be a CloudApi, or this cast throws ClassCastException.
    CloudApi leader = (CloudApi) requestContext.api;
    int code = response.code();
    Exception error =
        CloudApi.mapResponseError(
            leader, errorBody, code, url, null, "GET", authMode, false);
    // A null result from the mapping means nothing is reported: neither the callback nor the
    // broadcast runs.
    if (error != null) {
      if (callback != null) {
        callback.onResult(null, error);
      }
      ResortApp.broadcastWithExtras(CloudApi.ACTION_LEADER_ERROR, -1, error);
    }
  }
}
