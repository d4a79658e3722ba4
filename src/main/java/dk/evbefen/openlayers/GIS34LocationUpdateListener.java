/*
 * Receives location fixes either as separate values or as an Android Location object.
 */
package dk.evbefen.openlayers;

import android.location.Location;

public interface GIS34LocationUpdateListener {
	void locationUpdate(double longitude, double latitude, double accuracy,
			double speed, long time, double altitude);

    void locationUpdate(Location location);

}
