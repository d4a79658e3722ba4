/*
 * Receives map move events from GIS34MapCallback as an x and a y coordinate.
 */
package dk.evbefen.openlayers;

public interface GIS34MoveListener {
	void move(double x, double y);
}
