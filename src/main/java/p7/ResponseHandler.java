package p7;

import results.ResultCallback;

/** The HTTP callback (results.ResultCallback) as its subclasses name it: a status other than 2xx is onHttpError. */
public abstract class ResponseHandler extends ResultCallback {
    public abstract void onHttpError(int status);

    @Override
    public void onStatusError(int status) {
        onHttpError(status);
    }
}
