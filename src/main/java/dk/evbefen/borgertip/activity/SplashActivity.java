/*
 * Shows a loading screen, chooses between a full initialization and a version check in
 * BorgertipService, then waits for the service's broadcast before moving on. Initialization runs
 * when the saved unique-id control version is not 2, when no unique id is saved, or when
 * GlobalState.Upgraded is false. Otherwise a CHECK_VERSION request is sent. Either version outcome
 * opens MainActivity, while INITIALIZE_FAILED shows a toast and closes the app's splash. The
 * receiver listens only between onResume and onPause.
 */
package dk.evbefen.borgertip.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import dk.evbefen.borgertip.BorgertipService;
import dk.evbefen.borgertip.DataAccess;
import dk.evbefen.borgertip.GlobalState;
import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.Utils;

import java.io.File;

public class SplashActivity extends AppCompatActivity {
	
	/**
	 * Any answer with this request code, granted or denied, starts initialization again.
	 */
	private final int REQUEST_CODE_ASK_PERMISSION_READ_PHONE_STATE = 123;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		DataAccess da = new DataAccess();

		((TextView)findViewById(R.id.loading_text)).setText(getString(R.string.splash_loading_text) + " " + getString(R.string.app_name));
		// getSavedUniqueId must not return null, because equals is called on the result below.
		String unique_id = da.getSavedUniqueId();

		// Tjek om der er sat nyt unique id control version
		if (BorgertipService.CURRENT_UNIQUE_ID_VERSION_CONTROL != da.getUniqueIDControlVersion())
		{
			initialize();
		}
		else
		{
			if (unique_id.equals("") || !GlobalState.Upgraded)
			{
				Utils.log("first run");
				initialize();
			}
			else
			{
				Utils.log("got unique_id " + unique_id);
				Intent intent = new Intent(this, BorgertipService.class);
				intent.addCategory("dk.evbefen.borgertip.CHECK_VERSION");
				startService(intent);
			}
		}
		
		// Runs on every launch whichever branch was taken, after the service request has been
		// sent.
		resetAppStorageDirectory();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("dk.evbefen.borgertip.CHECK_VERSION_OK");
		filter.addAction("dk.evbefen.borgertip.CHECK_VERSION_FAILED");
		filter.addAction("dk.evbefen.borgertip.INITIALIZE_FAILED");
		// Registration happens after onCreate has already started the service, so only broadcasts
		// sent once onResume has run reach this receiver.
		registerReceiver(mReceiver,  filter);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
			Utils.log(e.toString());
		}
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("dk.evbefen.borgertip.CHECK_VERSION_OK")) {
							
				// Vi fortsætter til mainActivity
				Intent mainActivityIntent = new Intent(getBaseContext(), MainActivity.class);
    			startActivity(mainActivityIntent);
    			finish();
			} else if (intent.getAction().equals("dk.evbefen.borgertip.CHECK_VERSION_FAILED")) {
				Utils.log("Det var ikke muligt at tjekke versionen");
				Intent mainActivityIntent = new Intent(getBaseContext(), MainActivity.class);
    			startActivity(mainActivityIntent);
    			finish();
			}
			else if (intent.getAction().equals("dk.evbefen.borgertip.INITIALIZE_FAILED")) {
				// On failed initialization the splash closes without opening MainActivity.
				Utils.showToast(context, "Fejl i initialisering, prøv at starte app'en igen senere.");
				finish();
			}
		}
	};
	

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
	    	case REQUEST_CODE_ASK_PERMISSION_READ_PHONE_STATE: {
				initialize();
	    		break;
	    	}
	    	default:
	    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	}
	
	/**
	 * Only sends the INITIALIZE request; success or failure comes back later as a broadcast.
	 */
	private void initialize() {
		// start initialisering i servicen
		Intent intent = new Intent(this, BorgertipService.class);
		intent.addCategory("dk.evbefen.borgertip.INITIALIZE");
		startService(intent);
	}
	
    private void resetAppStorageDirectory()  {
    	// The directory is app_dir directly under the external storage root.
    	String storageDirectory = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_dir);
    	File dir = new File(storageDirectory);
    	if (dir.isDirectory())
    	{
    		// list returns null on an I/O error. Only direct children are deleted, and File.delete
    		// just returns false for a subdirectory that is not empty.
    		String[] children = dir.list();
    		if (children != null) {
    			for (int i = 0; i < children.length; i++)
    			{
    				new File(dir, children[i]).delete();
    			}
    		}
    	}
    }
}
