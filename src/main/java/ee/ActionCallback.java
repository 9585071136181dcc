package ee;

/** The result of an asynchronous action: a result or an error. */
public interface ActionCallback {
    void onResult(Object result, Exception error);
}
