package app.net;

import ee.UrlCacheDelegate;

/**
 * A UrlCache delegate that takes the loaded text as onFetched and a failed load as
 * onFetchFinished (EventsManager).
 */
public interface UrlCallback extends UrlCacheDelegate {
    void onFetched(String result, String url);

    void onFetchFinished();

    @Override
    default void onResponse(String content, String url) {
        onFetched(content, url);
    }

    @Override
    default void onError() {
        onFetchFinished();
    }
}
