/*
 * Receives map clicks from GIS34MapCallback, as a point or a bounding box, each tagged with usage.
 */
package dk.evbefen.openlayers;

public interface GIS34ClickListener {
	void click(String usage, double x, double y);

	void clickBB(String usage, double minX, double minY, double maxX,
			double maxY);
}
