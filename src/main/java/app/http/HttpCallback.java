package app.http;

import results.ResultCallback;

/** The HTTP callback (results.ResultCallback) under the name its subclasses import. */
public abstract class HttpCallback extends ResultCallback {
}
