/*
 * Tracks the device through the Google Play services fused location API, as a bound or started
 * service. onCreate builds the API client, an intent whose categories include
 * COMMAND_START_TRACKING connects it, and onConnected then asks for high-accuracy updates. Each
 * fix is stored as lastLocation for the binder and broadcast as a LOCATION_UPDATE intent.
 * COMMAND_STOP_TRACKING disconnects the client and stops the service.
 */
package dk.evbefen.openlayers;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class GIS34LocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * These strings are matched against intent categories, not actions.
     */
    public static final String COMMAND_START_TRACKING = "dk.evbefen.oplenlayers.START_LISTENING";
    public static final String COMMAND_STOP_TRACKING = "dk.evbefen.oplenlayers.STOP_LISTENING";
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Lets bound clients read the latest fix directly; it is null until the first update arrives.
     */
    public class GIS34LocationServiceBinder extends Binder{
        /**
         * @return the lastLocation
         */
        public Location getLastLocation() {
            return lastLocation;
        }



    }

    private GIS34LocationServiceBinder binder;
    private Location lastLocation;

    @Override
    public IBinder onBind(Intent intent) {
        // The binder is created on the first bind and reused for every later bind.
        if(binder == null){
            binder = new GIS34LocationServiceBinder();
        }
        handleStartIntent(intent);
        return binder;
    }

    private void handleStartIntent(Intent intent) {
        // Start is checked first, so an intent with both categories only starts tracking, and an
        // intent with neither does nothing.
        if (intent.getCategories().contains(COMMAND_START_TRACKING)) {
            startListening();
        } else if(intent.getCategories().contains(COMMAND_STOP_TRACKING)) {
            stopListening();
        }
    }

    @Override
    public void onCreate() {
        Utils.log("Location Service startet");
        super.onCreate();
        mGoogleApiClient = new GoogleApiClient.Builder(this)
        		.addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

    }

    @Override
    public void onDestroy() {
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
        Utils.log("Location Service stoppet");
    }

    private void startListening() {
    	// Updates are requested in onConnected rather than here, because the client must finish
    	// connecting first.
    	mGoogleApiClient.connect();
    }

    private void stopListening() {
    	try{
    		mGoogleApiClient.disconnect();
    	}catch(Exception ex){
    		
    	}
        stopSelf();
    }

    private void sendLocation(Location location) {
        // LONGITUDE, LATITUDE and ALTITUDE are sent as doubles, ACCURACY and SPEED as floats, and
        // TIME as a long in milliseconds.
        Intent intent = new Intent("dk.evbefen.openlayers.LOCATION_UPDATE");
        intent.putExtra("LONGITUDE", location.getLongitude());
        intent.putExtra("LATITUDE", location.getLatitude());
        intent.putExtra("ACCURACY", location.getAccuracy());
        intent.putExtra("SPEED", location.getSpeed());
        intent.putExtra("TIME", location.getTime());
        intent.putExtra("ALTITUDE", location.getAltitude());
        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        for (String category : intent.getCategories()) {
            Utils.log("Location service " + category);
        }



        handleStartIntent(intent);
        // With START_NOT_STICKY, the system does not recreate the service after killing it until a
        // new start command arrives.
        return START_NOT_STICKY;
    }


    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        sendLocation(location);
    }

	@Override
	public void onConnected(Bundle arg0) {
    	mLocationRequest = LocationRequest.create();
    	mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    	// An interval of 1000 ms asks for about one fix per second while connected.
    	mLocationRequest.setInterval(1000); 
    	LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
	}

	@Override
	public void onConnectionSuspended(int arg0) {
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		
	}
}
