/*
 * Called when GIS34MapCallback reports that the map page is ready.
 */
package dk.evbefen.openlayers;

public interface GIS34ReadyListener {
    void ready();
}
