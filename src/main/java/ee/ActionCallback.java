package ee;

/**
 * The result of an asynchronous action: a result or an error. Implementations override either
 * onResult or onComplete; callers may call either one.
 */
public interface ActionCallback {
    default void onResult(Object result, Exception error) {
        onComplete(result, error);
    }

    default void onComplete(Object result, Exception error) {
        onResult(result, error);
    }
}
