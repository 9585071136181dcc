package app.ui;

/**
 * A full-screen page that draws bars of its own over its content; the host shows or hides them
 * together with its toolbar.
 */
public interface BarsListener {
    void showBars(boolean show);
}
