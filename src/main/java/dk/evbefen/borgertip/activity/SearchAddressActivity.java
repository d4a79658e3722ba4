/*
 * Lets the user look up an address by typing: each user edit starts BorgertipService with a SEARCH
 * query, and a SEARCH_OK broadcast copies GlobalState.SearchResult into the list. Tapping a result
 * of Type 1 writes its text into the field and asks the service for a street search by
 * municipality and street code. Tapping a result of Type 0 or 3 returns its Geometry as the GEOM
 * extra of a RESULT_OK and closes the screen. The receiver is registered in onResume and dropped
 * in onPause, so results only arrive while the screen is in front. mManualInput is shared by the
 * click and text listeners so that a setText made by the code does not start a new free-text
 * search.
 */
package dk.evbefen.borgertip.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import dk.evbefen.borgertip.BorgertipService;
import dk.evbefen.borgertip.GlobalState;
import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.Utils;
import dk.evbefen.borgertip.object.AddressInfo;
import dk.evbefen.borgertip.utils.CrashlyticsHelper;

import java.util.ArrayList;

public class SearchAddressActivity extends BaseActivity {
	
	private Toolbar mToolbar;
	/**
	 * The adapter wraps this same list, so it must be changed in place and followed by
	 * notifyDataSetChanged rather than replaced.
	 */
	private ArrayList<AddressInfo> mItems;
	private ArrayAdapter<AddressInfo> mAdapter;
	private ListView mListAddress;
	private EditText mEditAddress;
	/**
	 * True when the next text change comes from the user; it is set false just before the code
	 * itself writes into the field, so exactly one afterTextChanged call is skipped.
	 */
	private boolean mManualInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_address);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		mToolbar = findViewById(R.id.app_bar);
		mListAddress = findViewById(R.id.list_address);
		mEditAddress = findViewById(R.id.edit_adresse);
		
		mItems = new ArrayList<AddressInfo>();
		
		// ArrayAdapter shows each AddressInfo through its toString in the text_feature_name view.
		mAdapter = new ArrayAdapter<AddressInfo>(getBaseContext(),R.layout.list_feature_item,R.id.text_feature_name,mItems);
		mListAddress.setAdapter(mAdapter);
		
		// Starts true so the first keystroke triggers a search.
		mManualInput = true;
		
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		
		mListAddress.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				AddressInfo ai = mItems.get(position);
				Utils.log("TYPEN ER " + ai.Type);
				// Type 1 entries narrow the search to a street instead of ending the lookup.
				if (ai.Type == 1) {
					// Must be cleared before setText, because setText calls afterTextChanged right
					// away and would otherwise send a free-text search for the chosen text.
					mManualInput = false;
					mEditAddress.setText(ai.Identification);
					String id = ai.Id;
					// tjek id format
					String[] idArray = id.split("_");
					int count = idArray.length;
					int municipalityCode;
					int streetCode;
					// split drops trailing empty strings, so an Id made only of underscores gives
					// an empty array; it is reported and the tap is ignored.
					if (count == 0) {
						CrashlyticsHelper.logE(new Exception("incorrect address format " + id));
						return;
					}
					if (count == 2) {
						municipalityCode = Integer.parseInt(idArray[0]);
						streetCode = Integer.parseInt(idArray[1]);
					}
					else if (count == 3) {
						municipalityCode = Integer.parseInt(idArray[0]);
						streetCode = Integer.parseInt(idArray[2]);
					}
					else { // fejl i id format
						CrashlyticsHelper.logE(new Exception("incorrect address format " + id));
						return;
					}
					Utils.log("søg municipality_code " + municipalityCode + " street_code " + streetCode);
					// The activity stays open after this request; any new rows reach the list only
					// through the broadcasts registered in onResume.
					Intent i = new Intent(getBaseContext(),BorgertipService.class);
	            	i.addCategory("dk.evbefen.borgertip.SEARCH_STREET");
	            	i.putExtra("MUNICIPALITY", municipalityCode);
	            	i.putExtra("STREET", streetCode);
	            	startService(i);
				}
				else if (ai.Type == 0 || ai.Type == 3) {
					Utils.log("GEOM " + ai.Geometry);
					Intent output = new Intent();
					
					output.putExtra("GEOM", ai.Geometry);
					setResult(RESULT_OK, output);
					// The keyboard is hidden before finish so it does not stay over the calling
					// screen.
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			        inputManager.hideSoftInputFromWindow(mEditAddress.getWindowToken(), 0);
					finish();
				}
			}
		});
		
		mEditAddress.addTextChangedListener(new TextWatcher() {

			@Override
            public void afterTextChanged(Editable s) {
				Utils.log("Find " + s);
				// Every user edit, including deleting down to empty text, sends a query carrying
				// the whole current text.
				if (mManualInput) {
					Intent search_request = new Intent(getBaseContext(),BorgertipService.class);
	            	search_request.addCategory("dk.evbefen.borgertip.SEARCH");
	            	search_request.putExtra("QUERY", s.toString());
	            	startService(search_request);
				}
				else {
					// Re-arms manual mode after skipping the one change caused by the item click,
					// so the next user edit searches again.
					mManualInput = true;
				}
            }

			@Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

			@Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
			
		});
		
		// Shows the keyboard when the field gains focus and hides it when focus leaves; the
		// requestFocus in onResume triggers the show.
		mEditAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {

	        @Override
	        public void onFocusChange(View v, boolean hasFocus) {
	        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    	if (hasFocus)
	        {
	    		inputManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	        }
	        else
	        {
	            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	        }
	        }
	    });
		
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("dk.evbefen.borgertip.SEARCH_OK");
		filter.addAction("dk.evbefen.borgertip.SEARCH_FAILED");
		mEditAddress.requestFocus();
		registerReceiver(m_BroadcastReceiver,  filter);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// unregisterReceiver throws when the receiver is not registered; the exception is caught
		// and logged so onPause still completes.
		try {
			unregisterReceiver(m_BroadcastReceiver);
		} catch (Exception e) {
			Utils.log(e.toString());
		}
	}
	
	private BroadcastReceiver m_BroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("dk.evbefen.borgertip.SEARCH_OK")) {
				try {
					// det er en gyldig search result
					mItems.clear();
					
					for (AddressInfo ai : GlobalState.SearchResult) {
						mItems.add(ai);
					}
					mAdapter.notifyDataSetChanged();
				}
				catch (Exception e) {
					
				}
				
			} else if (intent.getAction().equals("dk.evbefen.borgertip.SEARCH_FAILED")) {
				
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemOptionId = item.getItemId();
		// The up arrow closes the screen without setting a result, so the caller gets the default
		// RESULT_CANCELED.
		if (itemOptionId == android.R.id.home) {
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
}
