package events;

/** The name CloudApi gives ui.MapController. */
public interface LocationsListener extends ui.MapController {
}
