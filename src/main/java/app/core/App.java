package app.core;

/**
 * The process state under the name its Java callers in app.core use: the same class as
 * {@link ResortApp} (App.kt), whose static members it reaches. Never instantiated.
 */
public abstract class App extends ResortApp {
}
