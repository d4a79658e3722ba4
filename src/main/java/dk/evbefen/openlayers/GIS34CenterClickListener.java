/*
 * Single-method callback for a click that carries no coordinates or data.
 */
package dk.evbefen.openlayers;

public interface GIS34CenterClickListener {
    void click();
}
