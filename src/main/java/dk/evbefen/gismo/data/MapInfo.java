/*
 * Holds two string fields, Layers and Controls, and has no behaviour of its own.
 */
package dk.evbefen.gismo.data;

public class MapInfo {
    public String Layers;
    public String Controls;
}
