package core;

import app.core.PushManager;

/** Push registration under the name the push dialogs use: {@link PushManager}, never instantiated. */
public abstract class PushRegistrar extends PushManager {
}
