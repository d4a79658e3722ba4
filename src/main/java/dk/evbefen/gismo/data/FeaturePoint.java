/*
 * A single coordinate with a colour and a radius; the radius defaults to 5.
 */
package dk.evbefen.gismo.data;

public class FeaturePoint {
    public double Longitude;
    public double Latitude;
    public String Color;
    public int Radius = 5;
    public int Upload;
}
