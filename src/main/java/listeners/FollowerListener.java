package listeners;

/** The name the trail map gives ui.MapController. */
public interface FollowerListener extends events.LocationsListener {
}
