/*
 * Plain data for a circle: its centre coordinates, radius, and fill and stroke styling.
 */
package dk.evbefen.gismo.data;

public class FeatureCircle {
    public double Latitude = 0;
    public double Longitude = 0;
    public int Radius = 0;
    public String FillColor;
    public double FillOpacity;
    public String StrokeColor;
    public int StrokeWidth;
}
