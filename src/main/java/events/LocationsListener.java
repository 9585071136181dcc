package events;

/** The name LeaderManager gives ui.MapController. */
public interface LocationsListener extends ui.MapController {
}
