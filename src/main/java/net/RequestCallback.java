package net;

import results.ResultCallback;

/** The HTTP callback (results.ResultCallback) under the name the forecast icon callback imports. */
public abstract class RequestCallback extends ResultCallback {
}
