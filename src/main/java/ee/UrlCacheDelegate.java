package ee;

/** A delegate of a UrlCache load: told the loaded text and its URL, or that the load failed. */
public interface UrlCacheDelegate {
    void onResponse(String content, String url);

    void onError();
}
