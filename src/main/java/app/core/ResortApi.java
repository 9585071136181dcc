package app.core;

/** The resort configuration under the name the 3D map uses for its static helpers: {@link ResortConfig}. */
public abstract class ResortApi extends ResortConfig {
}
