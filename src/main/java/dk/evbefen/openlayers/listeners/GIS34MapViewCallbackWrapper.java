package dk.evbefen.openlayers.listeners;

import android.location.Location;

import dk.evbefen.gismo.data.PointModel;
import dk.evbefen.openlayers.GIS34ClickListener;
import dk.evbefen.openlayers.GIS34LocationUpdateListener;
import dk.evbefen.openlayers.GIS34MoveListener;
import dk.evbefen.openlayers.GIS34ReadyListener;
import dk.evbefen.openlayers.GIS34SeedingListener;

import java.util.List;

/**
 * This is an abstract class for using the callbacks asynchronically
 * 
 * Make sure to return to the main thread with this:
 * 
 * view.post(new Runnable() 
 * { 
 * 		public void run() 
 * 		{ 
 * 			// Modify your view here
 * 		} 
 * });
 * 
 *
 */
public abstract class GIS34MapViewCallbackWrapper implements GIS34ClickListener, GIS34MoveListener, GIS34ReadyListener, GIS34SeedingListener, GIS34LocationUpdateListener, GIS34EditionListener {

	public void click(String objectId, double lon, double lat) {}
	public void clickBB(String objectId, double lon, double lat, double width, double height) {}
	public void move(double lanLongSpan, double latLongSpan) {}
	public void ready() {}
	public void locationUpdate(Location loc) {}
	public void locationUpdate(double lon, double lat, double acc, double alt, long time, double course) {}
	public void seedingUpdated(int number) {}
    @Override
    public void onPointsReceived(List<PointModel> pointModel) {}

}
