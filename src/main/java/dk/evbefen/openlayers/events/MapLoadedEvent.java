package dk.evbefen.openlayers.events;

public class MapLoadedEvent {

	/**
	 * Posted on main THREAD
	 * Event posted when document is loaded
	 *
	 */
	public MapLoadedEvent() {
		
	}
}
