/*
 * A coloured line whose vertices are an ordered list of FeaturePoint objects.
 */
package dk.evbefen.gismo.data;

import java.util.ArrayList;

public class FeatureLine {
	public String Color;
	public ArrayList<FeaturePoint> Points = new ArrayList<FeaturePoint>();
	public int Upload;
}
