/*
 * Shows a map where the user picks the position of a tip, then hands that position to a background
 * service for submission. The map view reports positions through three paths: GPS tracking, a tap
 * that moves the crosshairs, or an address chosen in SearchAddressActivity. Each path writes the
 * shared mCurrentLatitude/mCurrentLongitude/mCurrentAccuracy/mRegType fields, and the send button
 * reads them. The submit result comes back as a broadcast that closes the progress dialog and
 * either finishes the activity or shows an error. The progress and open-dialog state survive
 * recreation through the saved instance Bundle.
 */
package dk.evbefen.borgertip.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import dk.evbefen.borgertip.BorgertipService;
import dk.evbefen.borgertip.DataAccess;
import dk.evbefen.borgertip.GlobalState;
import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.Utils;
import dk.evbefen.borgertip.ui.FloatingActionButton;
import dk.evbefen.openlayers.GIS34LocationService;
import dk.evbefen.openlayers.GIS34LocationUpdateListener;
import dk.evbefen.openlayers.GIS34MapView;
import dk.evbefen.openlayers.GIS34MoveListener;
import dk.evbefen.openlayers.GIS34ReadyListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationActivity extends BaseActivity {

    /**
     * Latitude and longitude start at 0, and the send check only accepts values above 0, so a tip
     * cannot be sent until some position source has run.
     */
    private double mCurrentLongitude = 0;
    private double mCurrentLatitude =0;
    private double mCurrentAccuracy =0;

    private FloatingActionButton mFabSend;
    private Toolbar mToolbar;

    /**
     * True while the map follows the device position; onPrepareOptionsMenu uses it to pick the
     * location-on or location-off icon.
     */
    private boolean mActionLocation;

    private DataAccess mDataAccess;


    private ProgressDialog mProgressDialog;
    /**
     * Set by showProgressDialog and cleared by the submit receiver; saved as "PROGRESS" so the
     * wait dialog is shown again after the activity is recreated.
     */
    private boolean mProgress =false;
    // location updates were started (the permission is held), and onPause has stopped them
    private boolean mLocationStarted = false;
    private boolean mLocationPaused = false;
    /**
     * Number of the makeDialog dialog now showing, or -1 when none is. It is saved as "DIALOG" so
     * the same dialog can be rebuilt after recreation.
     */
    private int mCurrentDialog =-1;

    private GIS34MapView mGIS34MapView;

    /**
     * Text sent as ACCURACY when no numeric accuracy is known. It records how the position was
     * picked: the map-tap text or "Adresse".
     */
    private String mRegType;

    /**
     * Request code that onRequestPermissionsResult matches to know the location permission answer
     * belongs to this screen.
     */
    private final int REQUEST_CODE_ASK_PERMISSION_LOCATION = 126;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_location);
        // Lock the view to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mToolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(mToolbar);

        // Restore the wait or help dialog that was open before the activity was recreated, using
        // the keys written in onSaveInstanceState.
        if(savedInstanceState!=null)
        {
            mProgress = savedInstanceState.getBoolean("PROGRESS");
            mCurrentDialog = savedInstanceState.getInt("DIALOG");

            if(mProgress)
            {
                showProgressDialog(getString(R.string.wait),getString(R.string.submit));
            }

            if(mCurrentDialog>-1)
            {
                makeDialog(mCurrentDialog);
            }
        }

        mFabSend = new FloatingActionButton.Builder(this, (FrameLayout) findViewById(R.id.fab_send))
                .withDrawable(getResources().getDrawable(R.drawable.ic_send_white_24dp))
                .withButtonColor(getResources().getColor(R.color.accent))
                .withGravity(Gravity.BOTTOM | Gravity.RIGHT)
                .withMargins(0, 0, 16, 16)
                .create();

            // The send button stays hidden until the map reports ready, so no tip can be sent
            // before the map can supply a position.
            mFabSend.hideFloatingActionButton();

        mGIS34MapView = (GIS34MapView) findViewById(R.id.web_map);

        mDataAccess = new DataAccess();

        // Once the map has loaded, zoom in, mark tracking as active in the toolbar icon and start
        // following the device.
        mGIS34MapView.setOnReadyListener(new GIS34ReadyListener()
        {
            @Override
            public void ready()
            {
                mGIS34MapView.zoomTo(12);
                UpdateIcon(true);
                mGIS34MapView.startTracking();
                // The FAB is a view, so it is shown through runOnUiThread, which keeps the change
                // on the UI thread even if ready() is called from another thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mFabSend.showFloatingActionButton();
                    }
                });
            }
        });

        // A map move means the user chose a point by hand. The position is taken from the map,
        // accuracy is reset to 0 so mRegType is sent instead, and the view switches from tracking
        // to crosshairs.
        mGIS34MapView.setMoveListener(new GIS34MoveListener() {
            @Override
            public void move(double longitude, double latitude) {
                mCurrentLongitude =longitude;
                mCurrentLatitude =latitude;
                mCurrentAccuracy =0;
                mRegType="Klik p\u00e5 kort";
                UpdateIcon(false);
                mGIS34MapView.hideProgressBar();
                mGIS34MapView.hideTracking();
                mGIS34MapView.showCrosshairs();
            }
        });

        mGIS34MapView.setLocationUpdateListener(new GIS34LocationUpdateListener() {
            @Override
            public void locationUpdate(double lon,double lat,double accuracy,double speed,long t,double altitude) {
                mCurrentLongitude =lon;
                mCurrentLatitude =lat;
                mCurrentAccuracy =accuracy;
            }

            @Override
            public void locationUpdate(Location location) {

            }
        });

        mFabSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                        // Sending needs at least one attribute value and a position with both
                        // coordinates above 0. Otherwise dialog 0 is shown. When help popups are
                        // on, dialog 1 asks for confirmation before submitTip runs.
                        if(mDataAccess.getAttributeValues().size()>0 && mCurrentLatitude >0 && mCurrentLongitude >0)
                        {
                            if(mDataAccess.getShowHelpPopups())
                            {
                                makeDialog(1);
                            }
                            else
                            {
                                submitTip();
                            }
                        }
                        else
                        {
                            makeDialog(0);
                        }

            }
        });

        mGIS34MapView.displayToggler(true);
        mGIS34MapView.displayZoom(true);


        // The map configuration is read and the map is loaded on a worker thread, so the
        // DataAccess reads and the load request do not block onCreate.
        new Thread(){
            public void run(){
                DataAccess da = new DataAccess();
                String uniqueId = da.getSavedUniqueId();
                int dataDictionaryId = da.getSelectedDataDictionary();
                int featureid = da.getSelectedFeature().FeatureId;
                mGIS34MapView.loadMapBorgertip(featureid,uniqueId,dataDictionaryId,"https://mobile.tipservice.example/TipServiceV2/TipService.svc/");
            }

        }.start();

        // From API 23 the fine location permission must be granted at runtime. Location listening
        // starts here only if it is already held; otherwise onRequestPermissionsResult starts it
        // after the user answers.
        if (Build.VERSION.SDK_INT >= 23) {
            // Marshmallow+
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_CODE_ASK_PERMISSION_LOCATION);

            } else {
                initializeLocationService();

            }
        } else {
            // Pre-Marshmallow

            initializeLocationService();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_location_actions, menu);


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {


        // invalidateOptionsMenu (called from UpdateIcon) makes this run again, so the icon follows
        // mActionLocation.
        if (mActionLocation) {
            menu.findItem(R.id.action_location).setIcon(R.drawable.ic_location_on_white_24dp);
        } else {
            menu.findItem(R.id.action_location).setIcon(R.drawable.ic_location_off_white_24dp);
        }


        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

                int id = item.getItemId();

            // Address search runs as a sub-activity; its result arrives in onActivityResult under
            // request code 9999.
            if(id== R.id.action_search){

                Intent searchaddr = new Intent(getBaseContext(), SearchAddressActivity.class);
                startActivityForResult(searchaddr,9999);
                return true;
            }

                if(id== R.id.action_location){


                        // The location button has three states: not tracking starts tracking;
                        // tracking but hidden shows it again; visible tracking is hidden. The last
                        // case switches to crosshair mode and resets accuracy, so the send step
                        // uses the map-tap text.
                        if(!mGIS34MapView.isTracking())
                        {

                            mGIS34MapView.showTracking();
                            mGIS34MapView.startTracking();
                            UpdateIcon(true);
                        }
                        else
                        {
                        if(mGIS34MapView.isHideTracking())
                        {
                            mGIS34MapView.showTracking();
                            mGIS34MapView.hideCrosshairs();
                            UpdateIcon(true);
                        }
                        else
                        {

                            mGIS34MapView.hideTracking();
                            mGIS34MapView.showCrosshairs();
                            UpdateIcon(false);
                            mCurrentAccuracy=0;
                            mRegType="Klik p\u00e5 kort";

                        }
                        }


                    return true;
                }

        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("dk.evbefen.borgertip.SUBMIT_OK");
        filter.addAction("dk.evbefen.borgertip.SUBMIT_FAILED");

        // The receiver is registered here and unregistered in onPause, so submit results are only
        // handled while the activity is in the foreground.
        registerReceiver(mReceiver, filter);

        // Location updates that onPause stopped start again.
        if (mLocationStarted && mLocationPaused) {
            mLocationPaused = false;
            Intent service = new Intent(getBaseContext(), GIS34LocationService.class);
            service.addCategory("dk.evbefen.oplenlayers.START_LISTENING");
            startService(service);
            mGIS34MapView.registerLocationReceiver();
        }
    }



    /**
     * Handles the outcome broadcast from BorgertipService. On success it shows dialog 2 (help
     * popups on) or finishes right away; on failure it shows dialog 3.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The wait dialog is closed for both outcomes. A failing dismiss, for example when the
            // dialog is no longer attached, is logged and the result is still handled.
            if(mProgressDialog!=null)
            {
                mProgress =false;
                try
                {
                mProgressDialog.dismiss();}
                catch (Exception e)
                {
                    Utils.log("dialog " + e.toString());
                }
            }

            if(intent.getAction().equals("dk.evbefen.borgertip.SUBMIT_OK")) {

                if(mDataAccess.getShowHelpPopups())
                {
                    makeDialog(2);
                }
                else
                {
                    finishTip();
                }

            } else {
            if(intent.getAction().equals("dk.evbefen.borgertip.SUBMIT_FAILED")) {
                makeDialog(3);
            }
            }
        }

    };



    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen stops location updates: the map stops receiving them and the location
        // service is told to stop listening. onResume starts them again.
        mGIS34MapView.unRegisterLocationReceiver();
        mLocationPaused = true;

        Intent service = new Intent(getBaseContext(), GIS34LocationService.class);
        service.addCategory("dk.evbefen.oplenlayers.STOP_LISTENING");
        startService(service);


        try
        {
        // Wrapped in try because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        unregisterReceiver(mReceiver);}
        catch(Exception e)
        {
            Utils.log(e.toString());
        }

    }


    /**
     * Builds and shows one of the fixed dialogs: 0 no position or attributes, 1 confirm send, 2
     * sent, 3 send failed, 4 position help. Every button sets mCurrentDialog back to -1, so only a
     * dialog still on screen is restored after recreation.
     */
    private void makeDialog(int select){

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // Recorded before the dialog is shown, so onSaveInstanceState saves it even if the
        // activity is destroyed while the dialog is open.
        mCurrentDialog=select;

        if(select==0) {
            alertDialogBuilder.setTitle(getString(R.string.error_title_0));

            alertDialogBuilder
                    .setMessage(getString(R.string.error_text_0))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mCurrentDialog=-1;
                            dialog.dismiss();

                        }
                    });
        }

        else if(select==1) {
            alertDialogBuilder.setTitle(getString(R.string.submit_title));



            alertDialogBuilder
                    .setMessage(getString(R.string.submit_text))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            mCurrentDialog=-1;
                            dialog.dismiss();
                            submitTip();

                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mCurrentDialog=-1;
                            dialog.dismiss();
                        }
                    });
        }
        else if(select==2) {
            alertDialogBuilder.setTitle(getString(R.string.finish_title));



            alertDialogBuilder
                    .setMessage(getString(R.string.finish_text))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mCurrentDialog=-1;
                            dialog.dismiss();
                            finishTip();
                        }
                    });
        }


        else if(select==3) {
            alertDialogBuilder.setTitle(getString(R.string.error_title_3));

            alertDialogBuilder
                    .setMessage(getString(R.string.error_text_3))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mCurrentDialog=-1;
                            dialog.dismiss();

                        }
                    });
        }

        else if(select==4) {
            alertDialogBuilder.setTitle(getString(R.string.position_title));

            alertDialogBuilder
                    .setMessage(getString(R.string.position_text))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mCurrentDialog=-1;
                            dialog.dismiss();

                        }
                    });
        }

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }



    /**
     * Stops location updates first so the position cannot change during sending, then shows the
     * wait dialog and starts BorgertipService with the chosen coordinates. The result comes back
     * through mReceiver.
     */
    private void submitTip() {


        mGIS34MapView.unRegisterLocationReceiver();

        Intent service = new Intent(getBaseContext(), GIS34LocationService.class);
        service.addCategory("dk.evbefen.oplenlayers.STOP_LISTENING");
        startService(service);

        showProgressDialog(getString(R.string.wait), getString(R.string.submit));

        String acc = mRegType;
        // A non-zero accuracy is sent as its number as text, e.g. 12.5 becomes "12.5". When it is
        // 0 (tap or address), the mRegType text such as "Adresse" is sent instead.
        if(mCurrentAccuracy !=0)
        {
            acc="" + mCurrentAccuracy;
        }


        Intent i = new Intent(getBaseContext(), BorgertipService.class);
        i.addCategory("dk.evbefen.borgertip.SUBMIT");
        i.putExtra("LATITUDE", mCurrentLatitude);
        i.putExtra("LONGITUDE", mCurrentLongitude);
        i.putExtra("ACCURACY", acc);
        startService(i);




    }

    private void finishTip()
    {
        // Sets the shared flag that a tip was just submitted, so later screens can read it through
        // GlobalState.
        GlobalState.HasJustSubmitted = true;

        this.finish();
    }

    private void showProgressDialog(String header, String message) {

        mProgress =true;

        // The dialog is kept so mReceiver can close it when the result broadcast arrives.
        mProgressDialog = ProgressDialog.show(LocationActivity.this, header, message);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent result)
    {
        super.onActivityResult(requestCode, resultCode, result);

        // Only a successful result from the address search (request 9999) is handled. Its "GEOM"
        // extra is GeoJSON-like text whose "coordinates" array holds longitude at index 0 and
        // latitude at index 1.
        if(requestCode==9999 && resultCode==RESULT_OK)
        {
            Utils.log("Modtog " + result.getStringExtra("GEOM"));
            try
            {
                JSONObject g = new JSONObject(result.getStringExtra("GEOM"));
                JSONArray c = g.getJSONArray("coordinates");

                double lon = c.getDouble(0);
                double lat = c.getDouble(1);
                Utils.log("lon " + lon + " lat "+ lat);

                // An address counts as a chosen point like a map tap: accuracy 0, tracking hidden
                // and crosshairs shown on the centred map. A parse failure is only logged and
                // leaves the old position in place.
                mRegType="Adresse";
                mCurrentAccuracy =0;
                mCurrentLongitude =lon;
                mCurrentLatitude =lat;
                mGIS34MapView.setCenter(lon,lat);
                mGIS34MapView.hideTracking();
                mGIS34MapView.showCrosshairs();
                UpdateIcon(false);
            }
            catch (Exception e)
            {
                Utils.log("onActivityResult " + e.toString());
            }




        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save UI state changes to the savedInstanceState.
        outState.putBoolean("PROGRESS", this.mProgress);
        // These keys must match the ones read in onCreate.
        outState.putInt("DIALOG", this.mCurrentDialog);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void initializeLocationService(){
        mLocationStarted = true;
        mLocationPaused = false;
        Intent service = new Intent(getBaseContext(), GIS34LocationService.class);
        service.addCategory("dk.evbefen.oplenlayers.START_LISTENING");
        startService(service);


        mGIS34MapView.registerLocationReceiver();


        // The position help dialog (4) is shown only when help popups are on and no other dialog,
        // including the wait dialog, is open or was restored.
        if(!mProgress && mCurrentDialog==-1 && mDataAccess.getShowHelpPopups())
        {
            makeDialog(4);
        }



    }



    /**
     * Records whether the map now follows the device, then rebuilds the options menu so
     * onPrepareOptionsMenu swaps the icon.
     */
    private void UpdateIcon(boolean self)
    {
        mActionLocation=self;
        invalidateOptionsMenu();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSION_LOCATION: {
                // An empty grantResults array means the request was cancelled and is handled as a
                // refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initializeLocationService();
                } else {
                    // The refusal message has "Borgertip" replaced with the app_name string, so
                    // the text shows the name the app is built with.
                    Utils.showToast(this, getString(R.string.permission_reject_message_location).replace("Borgertip",getString(R.string.app_name)));
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
