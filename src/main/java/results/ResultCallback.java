package results;

/**
 * The answer to one HTTP request that UrlCache started, delivered on the main thread: the body
 * (a String, or a Bitmap for image requests), a status other than 2xx, or the failure.
 */
public abstract class ResultCallback {
    public abstract void onSuccess(Object result);

    public abstract void onStatusError(int status);

    public abstract void onFailure(Exception e);
}
