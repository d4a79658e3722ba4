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

	public void click(String usage, double x, double y) {}
	public void clickBB(String usage, double minX, double minY, double maxX, double maxY) {}
	public void move(double x, double y) {}
	public void ready() {}
	public void locationUpdate(Location location) {}
	public void locationUpdate(double longitude, double latitude, double accuracy, double speed, long time, double altitude) {}
	public void seedingUpdated(int status) {}
    @Override
    public void onPointsReceived(List<PointModel> points) {}

}
