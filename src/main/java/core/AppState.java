package core;

import app.core.ResortApp;

/** The process state under the name some dialogs use: the same class as {@link ResortApp}. */
public abstract class AppState extends ResortApp {
}
