/*
 * Walks the user through one page per attribute of the selected feature in a ViewFlipper, storing
 * each answer through DataAccess. On the last page it either opens LocationActivity or asks for
 * confirmation and sends the tip, with a location, to BorgertipService. onResume rebuilds every
 * page from the feature's attribute list each time it runs. Page indices key both mViewTitles and
 * GlobalState.CurrentRequiredMessages, and an index found in the latter blocks the next button.
 * Pictures from the camera or the gallery end up in a file under the external cache and are handed
 * to BorgertipService, whose broadcasts hide the progress bar and show the image. The attribute
 * being photographed is kept in SharedPreferences across the camera round trip, and the picture
 * URIs are kept in the saved instance state.
 */
package dk.evbefen.borgertip.activity;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.ookamisoft.drawonimage.ImageDrawActivity;

import dk.evbefen.borgertip.BorgertipService;
import dk.evbefen.borgertip.DataAccess;
import dk.evbefen.borgertip.GlobalState;
import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.Utils;
import dk.evbefen.borgertip.adapter.AttrInfoAdapter;
import dk.evbefen.borgertip.network.model.RedirectModel;
import dk.evbefen.borgertip.object.AttributeInfo;
import dk.evbefen.borgertip.object.FeatureInfo;
import dk.evbefen.borgertip.object.UserInfo;
import dk.evbefen.borgertip.ui.FloatingActionButton;
import dk.evbefen.borgertip.utils.CrashlyticsHelper;
import dk.evbefen.openlayers.GIS34LocationService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

/**
 * Implements ServiceConnection so it can bind itself to GIS34LocationService. The binder is held
 * only while connected and supplies the location that goes with a submitted tip.
 */
public class AttributeActivity extends BaseActivity implements ServiceConnection {
    /**
     * Preference keys under which the camera and gallery buttons record which attribute the next
     * picture belongs to. onActivityResult and handleImageFromGallery read them back, falling back
     * to -1 and "" when nothing is stored.
     */
    private static final String ATTRIBUTE_ID_KEY = "ATTRIBUTE_ID";
    private static final String ATTRIBUTE_NAME_KEY = "ATTRIBUTE_NAME";
    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState, so that the picture URIs
     * survive recreation while another app is in front.
     */
    private final static String CURRENT_URI_KEY = "currentUri";
    private final static String TEMPORARY_URI_KEY = "tempUri";
    /**
     * Subdirectory of the external cache directory where captured and copied images are written.
     */
    private final static String REGISTRATION_IMAGE_DIR = "registration";
    /**
     * Request codes that tell the camera, gallery and image-edit results apart in
     * onActivityResult; the permission code is checked in onRequestPermissionsResult.
     */
    private final static int CAMERA_REQUEST_CODE = 5656;
    private final static int PICK_IMAGE_REQUEST_CODE = 5757;
    private final static int IMAGE_EDIT_REQUEST_CODE = 5857;
    private final static int PERMISSION_READ_EXTERNAL_STORAGE_REQUEST = 4444;

    /**
     * Filled from R.string.subject_prefix in onCreate. While it stays empty, page titles start
     * with "Angiv" instead.
     */
    private String mSubjectPrefix = "";
    private Toolbar mToolbar;
    private DataAccess mDataAccess;
    private ViewFlipper mViewFlipper;
    private FloatingActionButton mFabNext;
    private FloatingActionButton mFabDateAdd;
    private FloatingActionButton mFabDateRemove;
    private SimpleDraweeView mImageView;
    private Uri currentPictureURI = null;
    /**
     * Gallery URI kept while READ_EXTERNAL_STORAGE is being requested, so the copy can be retried
     * once permission is granted.
     */
    private Uri temporaryImageURI = null;
    /**
     * Maps a flipper child index to that page's toolbar title; it is filled while onResume builds
     * the pages.
     */
    private SparseArray<String> mViewTitles;

    /**
     * Non-null only while the submit dialog exists, so that onPause can dismiss it.
     */
    private AlertDialog finishSubmitDialog = null;
    /**
     * Location read from the binder in onPause. Submit falls back to it when the service is
     * unbound or has no fix.
     */
    private Location lastLocationBeforePause;
    private GIS34LocationService.GIS34LocationServiceBinder gis34LocationBinder;
    /**
     * One editor is reused for every commit to the "BORGERTIP" preferences.
     */
    private SharedPreferences m_Pref ;
    private SharedPreferences.Editor m_Editor ;
    /**
     * Receives image-handling status broadcasts between onResume and onPause. The "AID" extra is
     * the attribute id, which is also the view id given to that page's image view, so
     * findViewById(id) reaches the right picture.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("dk.evbefen.borgertip.HANDLE_IMAGE_OK")) {
                int id = intent.getIntExtra("AID", -1);
                if (id > -1) {
                    // The bar to hide was recorded as 70000 plus the attribute id when the image
                    // was handed to the service.
                    ProgressBar bar = (ProgressBar) findViewById(GlobalState.CurrentProgressBarId);
                    if (bar != null)
                        bar.setVisibility(View.GONE);

                    // -1 means no upload is running, so onResume leaves every rebuilt bar hidden.
                    GlobalState.CurrentProgressBarId = -1;

                    // An empty stored value means nothing is saved for this attribute, and the
                    // view is then left as it is.
                    final String uriString = mDataAccess.getAttributeValue(id);

                    if(!uriString.equals("")){
                        // Points mImageView at this attribute's page first, because both
                        // manageImageFabVisibility and loadImage draw on mImageView.
                        mImageView = (SimpleDraweeView) findViewById(id);
                        manageImageFabVisibility(id, false);
                        // Posting queues the load on the view's UI message queue instead of
                        // running it inside the receiver call.
                        mImageView.post(new Runnable() {
                            @Override
                            public void run() {
                                loadImage(uriString);
                            }
                        });
                        // Clears the required message keyed by the page currently displayed, so
                        // the next button lets the user past it.
                        GlobalState.CurrentRequiredMessages.remove(mViewFlipper.getDisplayedChild());
                    }

                } else {
                    Utils.log("ID ER " + id);
                }
            } else if (action.equals("dk.evbefen.borgertip.HANDLE_IMAGE_FAILED")) {
                // On failure only the progress bar is hidden; the stored value and the buttons
                // stay as they were.
                ProgressBar bar = (ProgressBar) findViewById(GlobalState.CurrentProgressBarId);
                if (bar != null)
                    bar.setVisibility(View.GONE);
                GlobalState.CurrentProgressBarId = -1;
            }
        }
    };

    /**
     * Draws on whatever mImageView points to at call time, so callers must set mImageView first.
     */
    private void loadImage(String uriString) {
        mImageView.setImageURI(Uri.parse(uriString));
    }

    static {
        // Lets AppCompat views load vector drawable resources, which the floating buttons' icons
        // are drawn from.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_attribute);
        // With the orientation fixed, turning the device does not recreate the activity and
        // rebuild its pages.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // CurrentRequiredMessages and CurrentImageFabs are static, so entries left from an earlier
        // visit are cleared before pages add new ones.
        GlobalState.CurrentRequiredMessages.clear();

        m_Pref = getSharedPreferences("BORGERTIP", MODE_PRIVATE);
        m_Editor = m_Pref.edit();

        mToolbar = (Toolbar) findViewById(R.id.app_bar);
        mViewFlipper = (ViewFlipper) findViewById(R.id.flipper);
        mDataAccess = new DataAccess();
        mViewTitles = new SparseArray<>();

        GlobalState.CurrentImageFabs.clear();

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // add next button
        mFabNext = new FloatingActionButton
                .Builder(this, (FrameLayout) findViewById(R.id.fab_next))
                .withDrawable(getResources().getDrawable(R.drawable.ic_next_white))
                .withButtonColor(getResources().getColor(R.color.accent))
                .withGravity(Gravity.BOTTOM | Gravity.RIGHT)
                .withMargins(0, 0, 16, 16)
                .create();
        // A page whose index has a required message shows that message as a toast and stays; any
        // other page moves on.
        mFabNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (GlobalState.CurrentRequiredMessages.indexOfKey(mViewFlipper.getDisplayedChild()) >= 0) {
                    Utils.showToast(getBaseContext(), GlobalState.CurrentRequiredMessages.get(mViewFlipper.getDisplayedChild()));
                } else {
                    moveToNext();
                }
            }
        });
        // Only a non-empty prefix replaces the default "Angiv" title wording.
        if (getString(R.string.subject_prefix) != null && !getString(R.string.subject_prefix).equals("")) {
            mSubjectPrefix = getString(R.string.subject_prefix);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                moveToPrevious();
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stores the previous index as the breadcrumb, so onResume can return to it after rebuilding.
     * Without the map, the icon goes back to next, since the last page may have switched it to
     * send.
     */
    private void moveToPrevious() {
        if (mViewFlipper.getDisplayedChild() > 0) {
            mDataAccess.setBreadcrum(mViewFlipper.getDisplayedChild() - 1);
            getSupportActionBar().setTitle(mViewTitles.get(mDataAccess.getBreadcrum()));
            mViewFlipper.showPrevious();
            if (!GlobalState.getInstance().isMapEnabled()) {
                mFabNext.setFloatingActionButtonDrawable(getResources().getDrawable(R.drawable.ic_next_white));
            }
        } else {
            finish();
        }
    }

    /**
     * Advances one page, or acts on the last page. Without the map the icon turns to send when the
     * displayed index is at least count minus 2. With 4 pages, moving from index 2 to 3 shows
     * send, while moving from index 1 shows next.
     */
    private void moveToNext() {

        int count = mViewFlipper.getChildCount();

        if (!GlobalState.getInstance().isMapEnabled()) {
            if (mViewFlipper.getDisplayedChild() >= count - 2) {
                mFabNext.setFloatingActionButtonDrawable(getResources().getDrawable(R.drawable.ic_send_white_24dp));
            } else {
                mFabNext.setFloatingActionButtonDrawable(getResources().getDrawable(R.drawable.ic_next_white));
            }
        }
        // count now holds the last page index.
        count--;
        // move to next page
        if (mViewFlipper.getDisplayedChild() < count) {
            // The breadcrumb records the page being shown, so a rebuild in onResume returns to it.
            mDataAccess.setBreadcrum(mViewFlipper.getDisplayedChild() + 1);
            getSupportActionBar().setTitle(mViewTitles.get(mDataAccess.getBreadcrum()));
            mViewFlipper.showNext();
        } else {
            // With the map enabled, the tip is finished in LocationActivity, so no submit dialog
            // is shown here.
            if (GlobalState.getInstance().isMapEnabled()) {
                Utils.log("show map");
                Intent locationIntent = new Intent(getBaseContext(), LocationActivity.class);
                startActivity(locationIntent);
            } else {
                // Confirmation dialog for sending. The dismiss listener and both buttons clear the
                // field, so onPause sees no dialog afterwards.
                finishSubmitDialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.submit_title))
                        .setMessage(getString(R.string.submit_text))
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finishSubmitDialog = null;
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finishSubmitDialog = null;
                            }
                        })
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent submitIntent = new Intent(getBaseContext(), BorgertipService.class);

                                // Prefers the bound service's last location. When unbound, or when
                                // the service has no fix, it falls back to the location saved in
                                // onPause. With neither, it logs, shows a toast and returns,
                                // leaving the activity open.
                                Location locationToUse = null;
                                if(gis34LocationBinder == null)
                                    locationToUse = lastLocationBeforePause;
                                else
                                    locationToUse = gis34LocationBinder.getLastLocation();

                                if (locationToUse == null) {
                                    if(lastLocationBeforePause == null) {
                                        CrashlyticsHelper.logE(new Exception("No location fix was available before sending tip"));
                                        Utils.showToast(getBaseContext(), getString(R.string.no_location_fix));
                                        return;
                                    }
                                    locationToUse = lastLocationBeforePause;
                                }
                                // The service receives the category and three extras. Latitude and
                                // longitude go as doubles; accuracy goes as a string.
                                submitIntent.addCategory("dk.evbefen.borgertip.SUBMIT");
                                submitIntent.putExtra("LATITUDE", locationToUse.getLatitude());
                                submitIntent.putExtra("LONGITUDE", locationToUse.getLongitude());
                                submitIntent.putExtra("ACCURACY", "" + locationToUse.getAccuracy());
                                startService(submitIntent);
                                // The flag is static. Any instance that reaches onResume while it
                                // is set finishes instead of building pages.
                                GlobalState.HasJustSubmitted = true;
                                finish();
                                finishSubmitDialog = null;
                            }
                        })
                        .create();
                finishSubmitDialog.show();
            }
        }
    }

    /**
     * Rebuilds everything on each resume: it binds the location service, registers the image
     * receiver, and creates one flipper page per attribute of the selected feature.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Shows the last picture again on whichever image view mImageView held before the pause.
        resetImage(currentPictureURI);
        // Binds only when the map is disabled, the only case in which this activity's own submit
        // dialog needs a location.
        if (!GlobalState.getInstance().isMapEnabled()) {
            //bind LocationService so we can ask for current location
            Intent locationIntent = new Intent(this, GIS34LocationService.class);
            locationIntent.addCategory("dk.evbefen.oplenlayers.START_LISTENING");
            // Paired with the unbindService call in onPause.
            bindService(locationIntent, this, BIND_AUTO_CREATE);
        }
        UserInfo user = null;
        Utils.log("onResume()");
        // add an identifier of the user to the Crashlytics analytics
        user = mDataAccess.getUser();
        // Tags crash reports with the signed-in user when DataAccess has one.
        if (user != null) {
            CrashlyticsHelper.setUserIdentifier(user.Code);
            CrashlyticsHelper.setUserName(user.FirstName + " " + user.LastName);
            CrashlyticsHelper.setUserEmail(user.Email);
        }

        // Set up a broadcast receiver that will receive image handling status updates
        IntentFilter filters = new IntentFilter();
        filters.addAction("dk.evbefen.borgertip.HANDLE_IMAGE_OK");
        filters.addAction("dk.evbefen.borgertip.HANDLE_IMAGE_FAILED");
        // Registered on every resume and unregistered in onPause, so broadcasts arriving while
        // paused are not handled here.
        registerReceiver(mReceiver, filters);

        // After a submit, a stacked instance finishes instead of showing the form again.
        if (!GlobalState.HasJustSubmitted) {
            final FeatureInfo feature = mDataAccess.getSelectedFeature();
            // Pages are rebuilt from scratch, so the child count before each addView is the index
            // the new page gets. mViewTitles and the required messages are keyed by that index.
            mViewFlipper.removeAllViews();
            // Only the types "text", "date", "list" and "file" produce a page; any other type is
            // skipped without a page.
            for (final AttributeInfo attributeInfo : feature.Attributes) {
                switch (attributeInfo.Type) {
                    case "text":
                        // Text page: a single EditText whose content is stored on every change.
                        RelativeLayout relInputText = (RelativeLayout) LayoutInflater.from(getBaseContext()).inflate(R.layout.attribute_text, mViewFlipper, false);
                        // A required text page gets a blocking message under the index it is about
                        // to take; entering non-empty text removes it.
                        if (attributeInfo.Required.equals("required"))
                            GlobalState.CurrentRequiredMessages.put(mViewFlipper.getChildCount(), getString(R.string.required_attribute).replace("{ATTNAME}", attributeInfo.Name));

                        // Title is "Angiv" or the prefix, followed by the lowercased attribute
                        // name.
                        if (mSubjectPrefix.equals("")) {
                            mViewTitles.put(mViewFlipper.getChildCount(), "Angiv " + attributeInfo.Name.toLowerCase());
                        } else {
                            mViewTitles.put(mViewFlipper.getChildCount(), mSubjectPrefix + " " + attributeInfo.Name.toLowerCase());
                        }

                        final EditText editText = (EditText) relInputText.findViewById(R.id.edit_input);
                        editText.requestFocus();
                        // Prefills the stored text. The watcher is added after this, so the
                        // prefill does not pass through it.
                        String theAttValue = mDataAccess.getAttributeValue(attributeInfo.AttributeId);
                        if (!theAttValue.equals("")) {
                            editText.setText(theAttValue);
                        }
                        editText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) { }
                            @Override
                            public void afterTextChanged(Editable s) {
                                // Every change is stored, an empty one included, but emptying the
                                // field does not put the required message back.
                                mDataAccess.addAttributeValue(attributeInfo.AttributeId, attributeInfo.AttributeNameMapped, "", s.toString() );
                                if(!TextUtils.isEmpty(s)){
                                    GlobalState.CurrentRequiredMessages.remove(mViewFlipper.getDisplayedChild());
                                    // The latest value is also attached as a custom key to crash
                                    // reports.
                                    CrashlyticsHelper.setString(attributeInfo.Name, s.toString());
                                }
                            }
                        });
                        // Shows the soft keyboard when the field gains focus and hides it when
                        // focus leaves.
                        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (hasFocus) {
                                    imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                                } else {
                                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                }
                            }
                        });

                        mViewFlipper.addView(relInputText);
                        break;

                    case "date":
                        // Date page: shows a date as day-month-year text, with buttons to pick or
                        // clear it. No required message is set when the page is built.
                        RelativeLayout relInputDate = (RelativeLayout) LayoutInflater.from(getBaseContext()).inflate(R.layout.attribute_date, mViewFlipper, false);

                        if (mSubjectPrefix.equals("")) {
                            mViewTitles.put(mViewFlipper.getChildCount(), "Angiv " + attributeInfo.Name.toLowerCase());
                        } else {
                            mViewTitles.put(mViewFlipper.getChildCount(), mSubjectPrefix + " " + attributeInfo.Name.toLowerCase());
                        }

                        // add the date FloatingActionButton
                        mFabDateAdd = new FloatingActionButton
                                .Builder(this, (FrameLayout) relInputDate.findViewById(R.id.fab_date))
                                .withDrawable(getResources().getDrawable(R.drawable.ic_today_white_24dp))
                                .withButtonColor(getResources().getColor(R.color.primary))
                                .withGravity(Gravity.TOP | Gravity.LEFT)
                                .withMargins(0, 16, 16, 0)
                                .create();
                        mFabDateRemove = new FloatingActionButton
                                .Builder(this, (FrameLayout) relInputDate.findViewById(R.id.fab_remove))
                                .withDrawable(getResources().getDrawable(R.drawable.ic_delete_white_24dp))
                                .withButtonColor(getResources().getColor(R.color.primary))
                                .withGravity(Gravity.TOP | Gravity.LEFT)
                                .withMargins(0, 16, 16, 0)
                                .create();

                        final FloatingActionButton fabDateRemove = mFabDateRemove;
                        final TextView dateTextView = (TextView) relInputDate.findViewById(R.id.text_the_date);

                        // show the stored date, also a removed one (stored as ""), or default date to current date when none is stored
                        String useDate = mDataAccess.getAttributeValue(attributeInfo.AttributeId);
                        // Checks whether any stored value carries this attribute id, which
                        // separates a removed date from one never set.
                        boolean dateStored = false;
                        for (AttributeInfo storedValue : mDataAccess.getAttributeValues())
                            dateStored |= storedValue.AttributeId == attributeInfo.AttributeId;
                        // A never-set date defaults to today and is stored at once. Calendar.MONTH
                        // is zero-based, hence the +1; day 5 with month index 2 gives "05-03-"
                        // followed by the year.
                        if (!dateStored) {
                            Calendar c = Calendar.getInstance();
                            int useYear = c.get(Calendar.YEAR);
                            int useMonth = c.get(Calendar.MONTH)+ 1;
                            useDate = String.format(Locale.US, "%02d-%02d-%d", c.get(Calendar.DAY_OF_MONTH), useMonth, useYear);
                            mDataAccess.addAttributeValue(attributeInfo.AttributeId, attributeInfo.AttributeNameMapped, "", useDate );
                        }
                        dateTextView.setText(useDate);

                        // Gives the date text view the attribute id as its view id.
                        dateTextView.setId(attributeInfo.AttributeId);
                        // Only the remove button is toggled; the add button stays visible. A
                        // required date never shows remove; otherwise remove is hidden while no
                        // date is shown.
                        if (attributeInfo.Required.equals("required")) {
                            manageDateFabVisibility(true);
                        } else {
                            manageDateFabVisibility(dateTextView.getText().equals(""));
                        }

                        mFabDateAdd.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The picker always opens on today, not on the stored date; the
                                // month is passed zero-based, as DatePickerDialog expects.
                                Calendar c = Calendar.getInstance();
                                int useYear = c.get(Calendar.YEAR);
                                int useMonth = c.get(Calendar.MONTH);
                                int useDay = c.get(Calendar.DAY_OF_MONTH);
                                DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePicker view, int selectedYear,
                                                          int selectedMonth, int selectedDay) {
                                        // The picker reports a zero-based month. Day 7 with month
                                        // 10 becomes "07-11-" plus the year, each part padded to
                                        // two digits.
                                        selectedMonth = selectedMonth + 1;
                                        String useDate = ((selectedDay < 10) ? "0" : "") + selectedDay  + "-" + ((selectedMonth < 10) ? "0" + selectedMonth : selectedMonth + "") + "-" + selectedYear;
                                        dateTextView.setText(useDate);
                                        // Repoints the shared field at this page's remove button
                                        // before toggling it.
                                        mFabDateRemove = fabDateRemove;
                                        if (attributeInfo.Required.equals("required")) {
                                            manageDateFabVisibility(true);
                                        } else {
                                            manageDateFabVisibility(false);
                                        }

                                        // A picked date is never empty, so a pick always clears
                                        // the required message of the displayed page.
                                        if(!useDate.equals("")){
                                            GlobalState.CurrentRequiredMessages.remove(mViewFlipper.getDisplayedChild());
                                            CrashlyticsHelper.setString(attributeInfo.Name, useDate);
                                        }
                                        mDataAccess.addAttributeValue(attributeInfo.AttributeId, attributeInfo.AttributeNameMapped, "", useDate );
                                    }
                                };
                                DatePickerDialog dpd = new DatePickerDialog(v.getContext(), datePickerListener, useYear, useMonth, useDay);
                                // Dates after the current moment cannot be picked.
                                dpd.getDatePicker().setMaxDate(new Date().getTime());
                                dpd.show();
                            }
                        });
                        mFabDateRemove.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Clearing stores "" instead of deleting the value. dateStored
                                // then stays true on the next rebuild, and the field stays empty
                                // instead of reverting to today.
                                mDataAccess.addAttributeValue(attributeInfo.AttributeId, attributeInfo.AttributeNameMapped, "", "" );
                                dateTextView.setText("");
                                mFabDateRemove = fabDateRemove;
                                if (attributeInfo.Required.equals("required")) {
                                    manageDateFabVisibility(true);
                                    // Clearing a required date puts its blocking message back on
                                    // the displayed page.
                                    GlobalState.CurrentRequiredMessages.put(mViewFlipper.getDisplayedChild(), getString(R.string.required_attribute).replace("{ATTNAME}", attributeInfo.Name));
                                } else {
                                    manageDateFabVisibility(false);
                                }
                            }
                        });
                        if (attributeInfo.Required.equals("required")) {
                            manageDateFabVisibility(true);
                        } else {
                            manageDateFabVisibility(dateTextView.getText().equals(""));
                        }
                        mViewFlipper.addView(relInputDate);
                        break;
                    case "list":
                        // List page: the choices come from the attribute's JSON array of strings,
                        // and tapping one stores it and moves on.
                        RelativeLayout relInputList = (RelativeLayout) LayoutInflater.from(getBaseContext()).inflate(R.layout.attribute_list, mViewFlipper, false);

                        // A required list uses its own message string, and the title always uses
                        // R.string.select instead of the prefix.
                        if (attributeInfo.Required.equals("required"))
                            GlobalState.CurrentRequiredMessages.put(mViewFlipper.getChildCount(), getString(R.string.required_attribute_list).replace("{ATTNAME}", attributeInfo.Name));

                        mViewTitles.put(mViewFlipper.getChildCount(), getString(R.string.select) + " " + attributeInfo.Name.toLowerCase());
                        final ArrayList<String> items = new ArrayList<>();
                        ListView list = (ListView) relInputList.findViewById(R.id.list_input);
                        try {
                            // If parsing fails, the error is logged and the choices read so far
                            // are kept, possibly none.
                            JSONArray jsnarray = new JSONArray(attributeInfo.ListValues);
                            for(int i=0; i<jsnarray.length(); i++) {
                                String value = jsnarray.getString(i);
                                items.add(value);
                            }
                        }catch (Exception ex){
                            CrashlyticsHelper.logE(ex);
                        }
                        AttrInfoAdapter adapter = new AttrInfoAdapter(items);
                        list.setAdapter(adapter);
                        adapter.notifyDataSetChanged();

                        // preselect selected item in the list
                        String theListValue = mDataAccess.getAttributeValue(attributeInfo.AttributeId);
                        // Scrolls to the stored choice by comparing it to each raw entry; when
                        // several entries match, the last match wins.
                        if (!theListValue.equals("")) {
                            for(int i = 0; i < items.size(); i++){
                                if( items.get(i).equals(theListValue)){
                                    list.setSelection(i);
                                }
                            }
                        }

                        // Entries are split on ";" with limit -1, which keeps empty trailing
                        // fields. With four or more fields, field 2 is a redirect and field 3 its
                        // message; with three, only the redirect is used. With exactly two, the
                        // stored value becomes field 0. With three or more fields and an empty
                        // field 2, the whole unsplit entry is stored.
                        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                String item = items.get(position);
                                String[] splittedValues = item.split(";", -1);
                                String message = null;
                                String redirectUri = null;


                                if (splittedValues.length >= 4) {
                                    //index 1 is ignored

                                    redirectUri = splittedValues[2];
                                    message = splittedValues[3];
                                } else if (splittedValues.length >= 3) {
                                    //index 1 is ignored

                                    redirectUri = splittedValues[2];

                                } else if (splittedValues.length >= 2) {
                                    item = splittedValues[0];
                                }

                                // handle the redirect if any

                                if (redirectUri != null && !TextUtils.isEmpty(redirectUri)) {
                                    if (TextUtils.isEmpty(message)) {
                                        // An absent or empty message field falls back to the
                                        // default redirect text.
                                        message = getResources().getString(R.string.redirect_default_message);
                                    }

                                    final String finalRedirectUri = redirectUri;
                                    AlertDialog.Builder builder = new AlertDialog.Builder(AttributeActivity.this)
                                            .setMessage(message)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    handleRedirect(finalRedirectUri);
                                                }
                                            })
                                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    builder.create().show();
                                    return;
                                }

                                // Picking a choice stores it, clears the page's required message
                                // and advances at once.
                                mDataAccess.addAttributeValue(attributeInfo.AttributeId, attributeInfo.AttributeNameMapped, "", item);
                                GlobalState.CurrentRequiredMessages.remove(mViewFlipper.getDisplayedChild());
                                CrashlyticsHelper.setString(attributeInfo.Name, item);
                                moveToNext();
                            }
                        });
                        mViewFlipper.addView(relInputList);
                        break;
                    case "file":
                        // File page: an image view with capture and gallery buttons while empty,
                        // and remove and edit buttons once a picture is stored.
                        final RelativeLayout relInputFile = (RelativeLayout) LayoutInflater.from(getBaseContext()).inflate(R.layout.attribute_file, mViewFlipper, false);

                        if (mSubjectPrefix.equals("")) {
                            mViewTitles.put(mViewFlipper.getChildCount(), "Angiv " + attributeInfo.Name.toLowerCase());
                        } else {
                            mViewTitles.put(mViewFlipper.getChildCount(), mSubjectPrefix + " " + attributeInfo.Name.toLowerCase());
                        }

                        // add the camera FloatingActionButton
                        final FloatingActionButton fabCapture = new FloatingActionButton
                                .Builder(this, (FrameLayout) relInputFile.findViewById(R.id.fab_capture))
                                .withDrawable(getResources().getDrawable(R.drawable.ic_photo_camera_white_24dp))
                                .withButtonColor(getResources().getColor(R.color.primary))
                                .withGravity(Gravity.TOP | Gravity.LEFT)
                                .withMargins(0, 16, 16, 0)
                                .create();

                        // Offset 95 places the gallery button under the capture button.
                        final FloatingActionButton fabGallery = new FloatingActionButton
                                .Builder(this, (FrameLayout) relInputFile.findViewById(R.id.fab_gallery))
                                .withDrawable(getResources().getDrawable(R.drawable.ic_insert_photo_white_24dp))
                                .withButtonColor(getResources().getColor(R.color.primary))
                                .withGravity(Gravity.TOP | Gravity.LEFT)
                                .withMargins(0, 95, 16, 0)
                                .create();

                        final FloatingActionButton fabRemove = new FloatingActionButton
                                .Builder(this, (FrameLayout) relInputFile.findViewById(R.id.fab_remove))
                                .withDrawable(getResources().getDrawable(R.drawable.ic_delete_white_24dp))
                                .withButtonColor(getResources().getColor(R.color.primary))
                                .withGravity(Gravity.TOP | Gravity.LEFT)
                                .withMargins(0, 16, 16, 0)
                                .create();

                        // Built in the same frame as the remove button and offset under it, the
                        // way the gallery button sits under capture.
                        final FloatingActionButton fabEdit = new FloatingActionButton
                                .Builder(this, (FrameLayout) relInputFile.findViewById(R.id.fab_remove))
                                .withDrawable(getResources().getDrawable(R.drawable.ic_pencil_white_24dp))
                                .withButtonColor(getResources().getColor(R.color.primary))
                                .withGravity(Gravity.TOP | Gravity.LEFT)
                                .withMargins(0, 95, 16, 0)
                                .create();

                        // The order matters: manageImageFabVisibility reads capture, gallery,
                        // remove and edit by positions 0 to 3.
                        ArrayList<FloatingActionButton> fabGroup = new ArrayList<>();
                        fabGroup.add(fabCapture);
                        fabGroup.add(fabGallery);
                        fabGroup.add(fabRemove);
                        fabGroup.add(fabEdit);

                        // A single-entry map keyed by attribute name; manageImageFabVisibility
                        // uses that key to choose the placeholder picture.
                        HashMap<String, ArrayList<FloatingActionButton>> imageFab = new HashMap<>();
                        imageFab.put(attributeInfo.Name,fabGroup);

                        GlobalState.CurrentImageFabs.put(attributeInfo.AttributeId,imageFab);

                        mImageView = (SimpleDraweeView) relInputFile.findViewById(R.id.image_input);
                        // The attribute id becomes the image view's id, which the receiver and the
                        // remove and edit handlers look up.
                        mImageView.setId(attributeInfo.AttributeId);

                        // set the correct progressbar; its id is the attribute id offset by 70000
                        ProgressBar progressBar = (ProgressBar) relInputFile.findViewById(R.id.progressBar);
                        progressBar.setId(attributeInfo.AttributeId + 70000);

                        // if the current bar is working, then show it
                        if (progressBar.getId() == GlobalState.CurrentProgressBarId) {
                            progressBar.setVisibility(View.VISIBLE);
                        } else {
                            progressBar.setVisibility(View.GONE);
                        }

                        // The stored value for a file attribute is the image URI string.
                        final String filename = mDataAccess.getAttributeValue(attributeInfo.AttributeId);

                        // With no stored image, the page shows capture and gallery plus a
                        // placeholder, drawn on mImageView, which was just pointed at this page's
                        // view. A required page also gets a blocking message.
                        if (TextUtils.isEmpty(filename)) {
                            if (attributeInfo.Required.equals("required")) {
                                GlobalState.CurrentRequiredMessages.put(mViewFlipper.getChildCount(), getString(R.string.required_attribute).replace("{ATTNAME}", attributeInfo.Name));
                            }
                            manageImageFabVisibility(attributeInfo.AttributeId, true);
                        } else {
                            manageImageFabVisibility(attributeInfo.AttributeId,false);
                            // each page's own view: mImageView is the last page's when this runs
                            final SimpleDraweeView imageView = mImageView;
                            mImageView.post(new Runnable() {
                                @Override
                                public void run() {
                                    imageView.setImageURI(Uri.parse(filename));
                                }
                            });
                        }

                        // set on click on all the buttons
                        fabCapture.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // commit writes synchronously, so the attribute id and name are
                                // saved before the camera app opens and can be read back in
                                // onActivityResult even if this activity is recreated.
                                m_Editor.putInt(ATTRIBUTE_ID_KEY, attributeInfo.AttributeId);
                                m_Editor.putString(ATTRIBUTE_NAME_KEY, attributeInfo.AttributeNameMapped);
                                m_Editor.commit();

                                InitializeCamera();
                            }
                        });

                        fabGallery.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                m_Editor.putInt(ATTRIBUTE_ID_KEY, attributeInfo.AttributeId);
                                m_Editor.putString(ATTRIBUTE_NAME_KEY, attributeInfo.AttributeNameMapped);
                                m_Editor.commit();

                                // Clearing the URI makes handleImageFromGallery copy into a fresh
                                // file instead of reusing the previous picture's path.
                                currentPictureURI = null;
                                startActivityWithPickerFromImageGallery();
                            }
                        });

                        fabRemove.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Points mImageView at this page's view so that
                                // manageImageFabVisibility draws the placeholder there.
                                mImageView = (SimpleDraweeView) relInputFile.findViewById(attributeInfo.AttributeId);
                                mDataAccess.deleteAttributeValue(attributeInfo.AttributeId);
                                if (attributeInfo.Required.equals("required")) {
                                    GlobalState.CurrentRequiredMessages.put(mViewFlipper.getDisplayedChild(), getString(R.string.required_attribute).replace("{ATTNAME}", attributeInfo.Name));
                                }
                                manageImageFabVisibility(attributeInfo.AttributeId,true);
                            }
                        });

                        fabEdit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Editing needs a stored picture; an empty value is logged and
                                // nothing opens.
                                String stored = mDataAccess.getAttributeValue(attributeInfo.AttributeId);
                                if (TextUtils.isEmpty(stored)) {
                                    CrashlyticsHelper.logE(new Exception("stored picture is empty during editing"));
                                    return;
                                }
                                mImageView = (SimpleDraweeView) relInputFile.findViewById(attributeInfo.AttributeId);

                                Uri forEdit = Uri.fromFile(new File((Uri.parse(stored).getPath())));

                                ImageDrawActivity.Creator creator = new ImageDrawActivity.Creator();
                                Intent editIntent = creator.createDrawOnImageActivityIntent(AttributeActivity.this, getString(R.string.image_edit_title));
                                editIntent.setData(forEdit);
                                // The edited result is handled in onActivityResult under
                                // IMAGE_EDIT_REQUEST_CODE.
                                startActivityForResult(editIntent, IMAGE_EDIT_REQUEST_CODE);
                            }
                        });

                        mViewFlipper.addView(relInputFile);
                        break;
                }
            }

            // set first view here
            mViewFlipper.setDisplayedChild( mDataAccess.getBreadcrum());
            getSupportActionBar().setTitle( mViewTitles.get(mDataAccess.getBreadcrum()));

        } else {
            // just finish this activity if the one in background has already submitted
            finish();
        }
    }

    /**
     * Parses the redirect text as a JSON RedirectModel and builds an intent from its action, data,
     * string extras and type. Data starting with "package:" opens that app, or its store page when
     * it cannot be launched; any other intent starts only if some activity resolves it, and
     * otherwise an error toast is shown.
     */
    private void handleRedirect(String redirectUri) {
        RedirectModel model = new Gson().fromJson(redirectUri, RedirectModel.class);
        Intent intent = new Intent(model.intentAction);

        // handle the data url
        boolean isPackage = false;
        if (!TextUtils.isEmpty(model.intentData)) {

            if (model.intentData.startsWith("package:")) {
                isPackage = true;
            }

            // Data is set even in the package case, but there it is used only to read the package
            // name.
            Uri data = Uri.parse(model.intentData);
            intent.setData(data);
        }

        // check if there are any extras
        if (model.extras != null && model.extras.size() > 0) {
            // Every extra is passed as a string.
            Bundle b = new Bundle();
            for(String key : model.extras.keySet()) {
                String value = model.extras.get(key);

                b.putString(key, value);
            }

            intent.putExtras(b);
        }

        // add the optional type if any
        if (!TextUtils.isEmpty(model.type)) {
            intent.setType(model.type);
        }

        if (isPackage) {

            // open the package

            String packageName = model.intentData.split(":")[1];
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);

            boolean appIsNotInstalled = false;

            if (launchIntent != null) {
                // The launch intent counts only if some activity resolves it; otherwise the store
                // is tried.
                List<ResolveInfo> list = getPackageManager().queryIntentActivities(launchIntent, 0);
                boolean isIntentSafe = list.size() != 0;

                if (isIntentSafe) {
                    startActivity(launchIntent);
                } else {
                    appIsNotInstalled = true;
                }
            } else {
                appIsNotInstalled = true;
            }

            if (appIsNotInstalled) {
                // open the app in google play

                try {
                    // Tries the market: scheme first. If no app handles it, the web store page
                    // opens only when something can show it; otherwise nothing happens.
                    Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                    startActivity(storeIntent);
                } catch (ActivityNotFoundException e) {
                    CrashlyticsHelper.logE(e);

                    Intent playIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                    if (getPackageManager().queryIntentActivities(playIntent, 0).size() > 0) {
                        startActivity(playIntent);
                    }
                }
            }
        } else {
            List<ResolveInfo> resolveInfo = getPackageManager().queryIntentActivities(intent, 0);

            // Resolving first avoids a crash when no app matches, and the catch covers an activity
            // that disappears between the query and the start.
            if (resolveInfo.size() > 0) {
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    showRedirectError();
                    CrashlyticsHelper.logE(ex);
                }
            } else {
                showRedirectError();
            }
        }


    }

    /**
     * Posts the toast to the UI thread, so it can be called from any thread.
     */
    private void showRedirectError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AttributeActivity.this, R.string.error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The picked image comes back in onActivityResult under PICK_IMAGE_REQUEST_CODE.
     */
    private void startActivityWithPickerFromImageGallery() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, PICK_IMAGE_REQUEST_CODE);
    }

    /**
     * Creates an empty target file, passes its URI as EXTRA_OUTPUT, and grants read and write on
     * it to every camera app that can take the request. Without a file it returns silently;
     * without a camera app it shows a toast.
     */
    private void InitializeCamera() {
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = getAndCreateLocalImageFile();
        if (file == null) {
            return;
        }
        Uri localImageURI = getUriFromFile(file);
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, localImageURI);

        List<ResolveInfo> resInfoList = this.getPackageManager().queryIntentActivities(openCameraIntent, 0);
        if (resInfoList.size() > 0) {
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, localImageURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            startActivityForResult(openCameraIntent, CAMERA_REQUEST_CODE);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AttributeActivity.this, R.string.no_camera_app_to_handle_capture, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private Uri getUriFromFile(File file) {
        Uri localImageURI;

        if (android.os.Build.VERSION.SDK_INT <= 18) {
            localImageURI = Uri.fromFile(file);
        } else {
            localImageURI = FileProvider.getUriForFile(this, "dk.borgertip.landbrugfoedevarer", file);
        }
        currentPictureURI = Uri.fromFile(file);
        return localImageURI;
    }

    @Nullable
    private File getAndCreateLocalImageFile() {
        // An existing file of the same name is reused. When the directory or the file cannot be
        // created, it logs, shows a toast and returns null.
        String imageName = Utils.getUID() + ".jpg";
        String uri = getRegistrationImageDir() + imageName;
        File file = new File(uri);
        try {
            if (!file.getParentFile().exists()) {
                if (!file.getParentFile().mkdirs()) {
                    CrashlyticsHelper.logE(new Exception("file creation failed"));
                    showFileCreationFailedToast();
                    return null;
                }
            }

            if (!file.exists()) {
                boolean success = file.createNewFile();
                if (!success) {
                    CrashlyticsHelper.logE(new Exception("file creation failed"));
                    showFileCreationFailedToast();
                    return null;
                }
            }
        } catch (IOException e) {
            CrashlyticsHelper.logE(e);
            showFileCreationFailedToast();
            return null;
        }
        return file;
    }

    private void showFileCreationFailedToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AttributeActivity.this, R.string.file_creation_failed, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The trailing separator lets callers append a file name directly.
     */
    private String getRegistrationImageDir() {
        return getExternalCacheDir() + File.separator + REGISTRATION_IMAGE_DIR + File.separator;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!GlobalState.getInstance().isMapEnabled()) {
            if(gis34LocationBinder != null) {
                lastLocationBeforePause = gis34LocationBinder.getLastLocation();

                // The submit dialog is dismissed only when the binder is present.
                if(finishSubmitDialog != null && finishSubmitDialog.isShowing()){
                    finishSubmitDialog.dismiss();
                    finishSubmitDialog = null;
                }
            }
        }
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            CrashlyticsHelper.logE(e);
        }
        try {
            if(!GlobalState.getInstance().isMapEnabled())
                unbindService(AttributeActivity.this);
        } catch (Exception e) {
            CrashlyticsHelper.logE(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        GlobalState.CurrentProgressBarId = -1;
        if (requestCode == CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            createLocalURIFileInNotExising();
            try {
                int id = m_Pref.getInt(ATTRIBUTE_ID_KEY, -1);
                String mappedName = m_Pref.getString(ATTRIBUTE_NAME_KEY, "");
                GlobalState.CurrentProgressBarId = 70000 + id;

                Intent intent = new Intent(getBaseContext(), BorgertipService.class);
                intent.addCategory("dk.evbefen.borgertip.HANDLE_IMAGE");
                intent.putExtra("PATH", currentPictureURI.toString());
                intent.putExtra("ID", id);
                intent.putExtra("MAPPED", mappedName);
                startService(intent);
            } catch (Exception ex) {
                CrashlyticsHelper.logE(ex);
            }
        } else if (requestCode == PICK_IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            try {
                // A true result returns here and leaves temporaryImageURI set; a false result,
                // which follows a successful copy, clears it.
                temporaryImageURI = data.getData();
                if (handleImageFromGallery(temporaryImageURI)) {
                    return;
                }
                temporaryImageURI = null;
            }catch(SecurityException exception){
                CrashlyticsHelper.logE(exception);
                if(android.os.Build.VERSION.SDK_INT >= 16) {
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ActivityCompat.requestPermissions(AttributeActivity.this,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_READ_EXTERNAL_STORAGE_REQUEST);
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                CrashlyticsHelper.logE(ex);
            }
        }else if(requestCode == IMAGE_EDIT_REQUEST_CODE && resultCode == Activity.RESULT_OK){
            // Evicting the URI from Fresco's cache makes the edited file load again instead of the
            // cached picture; it is shown on mImageView, which the edit button set.
            final Uri imageUri = data.getData();
            Fresco.getImagePipeline().evictFromCache(imageUri);
            resetImage(imageUri);
        }else if (requestCode != IMAGE_EDIT_REQUEST_CODE) {
            currentPictureURI = null;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing until some page has set mImageView.
     */
    private void resetImage(final Uri imageUri) {
        if (mImageView != null) {
            mImageView.setImageURI(imageUri);
            mImageView.postInvalidate();
        }
    }

    /**
     * Copies the picked image into a local file and hands it to the service. It returns true after
     * showing a toast when the URI is null or the target cannot be prepared, and false after a
     * successful copy. IOException from opening or copying propagates.
     */
    private boolean handleImageFromGallery(final Uri data) throws IOException {
        if (data == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AttributeActivity.this, R.string.file_not_found, Toast.LENGTH_LONG).show();
                }
            });
            return true;
        }
        final InputStream imageStream = getContentResolver().openInputStream(data);
        // A new file name is used unless currentPictureURI is already set, in which case that path
        // is overwritten.
        String currentRegistrationImageDirPath = getRegistrationImageDir() + Utils.getUID() + ".jpg";

        if (currentPictureURI != null) {
            currentRegistrationImageDirPath = currentPictureURI.getPath();
        }

        final File defaultImageFile = new File(currentRegistrationImageDirPath);
        currentPictureURI = Uri.fromFile(defaultImageFile);
        // Copies when the stream opened and the file and its parent already exist, or when mkdirs
        // or createNewFile succeeds. If mkdirs succeeds, createNewFile is skipped because
        // FileOutputStream creates the file.
        if ((imageStream != null && (defaultImageFile.exists() && defaultImageFile.getParentFile().exists())) ||
                 (imageStream != null && (defaultImageFile.getParentFile().mkdirs() || defaultImageFile.createNewFile()))) {
            OutputStream output = new FileOutputStream(defaultImageFile);
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = imageStream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.close();
            imageStream.close();

            final Uri localImageURI = Uri.fromFile(defaultImageFile);

            // save image in background
            int id = m_Pref.getInt(ATTRIBUTE_ID_KEY, -1);
            String mappedName = m_Pref.getString(ATTRIBUTE_NAME_KEY, "");
            GlobalState.CurrentProgressBarId = 70000 + id;
            Intent intent = new Intent(getBaseContext(), BorgertipService.class);
            intent.addCategory("dk.evbefen.borgertip.HANDLE_IMAGE");
            intent.putExtra("PATH", localImageURI.toString());
            intent.putExtra("ID", id);
            intent.putExtra("MAPPED", mappedName);
            startService(intent);
            // The path may hold an earlier picture, so the cached copy is evicted before showing
            // the new one.
            mImageView.post(new Runnable() {
                @Override
                public void run() {
                    Fresco.getImagePipeline().evictFromCache(currentPictureURI);
                    mImageView.setImageURI(currentPictureURI);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AttributeActivity.this, R.string.file_opening_error, Toast.LENGTH_LONG).show();
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Retries the gallery copy only for the storage request with the first permission granted
        // and a kept URI, then clears the URI. Any other case goes to the superclass.
        if (temporaryImageURI != null
                && requestCode == PERMISSION_READ_EXTERNAL_STORAGE_REQUEST
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                handleImageFromGallery(temporaryImageURI);
            } catch (IOException e) {
                CrashlyticsHelper.logE(e);
            }
            temporaryImageURI = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (currentPictureURI != null) {
            outState.putParcelable(CURRENT_URI_KEY, currentPictureURI);
        }
        if (temporaryImageURI != null) {
            outState.putParcelable(TEMPORARY_URI_KEY, temporaryImageURI);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        Parcelable currentUri = savedInstanceState.getParcelable(CURRENT_URI_KEY);
        if (currentUri != null) {
            currentPictureURI = (Uri) currentUri;
        }
        Parcelable tempUri = savedInstanceState.getParcelable(TEMPORARY_URI_KEY);
        if (tempUri != null) {
            temporaryImageURI = (Uri) tempUri;
        }
    }

    /**
     * Used only on the camera path, and only when recreation lost the URI.
     */
    private void createLocalURIFileInNotExising() {
        if (currentPictureURI == null) {
            File file = getAndCreateLocalImageFile();
            if (file != null)
                currentPictureURI = Uri.fromFile(file);
        }
    }

    /**
     * Acts on the mFabDateRemove field, so callers must point it at the right page's button first;
     * true hides remove, false shows it.
     */
    private void manageDateFabVisibility(boolean showAddButton) {
        mFabDateRemove.setVisibility(showAddButton ? View.GONE : View.VISIBLE);
    }

    /**
     * Takes the first entry of the map stored for this attribute id; true shows capture and
     * gallery and hides remove and edit, false does the reverse. On true it also draws a
     * placeholder on mImageView. When more than one file page is registered and the key lacks "1",
     * a key containing "2" or "3" picks placeholder2 or placeholder3, and others keep placeholder;
     * otherwise placeholder1 is used.
     */
    private void manageImageFabVisibility(int id, boolean showDefault){
        Map.Entry<String, ArrayList<FloatingActionButton>> thisAttributeFabs = GlobalState.CurrentImageFabs.get(id).entrySet().iterator().next();

        String key = thisAttributeFabs.getKey();
        ArrayList<FloatingActionButton> thisFabGroup = thisAttributeFabs.getValue();

        FloatingActionButton thisFabCapture = thisFabGroup.get(0);
        FloatingActionButton thisFabGallery = thisFabGroup.get(1);
        FloatingActionButton thisFabRemove = thisFabGroup.get(2);
        FloatingActionButton thisFabEdit = thisFabGroup.get(3);

        thisFabCapture.setVisibility(showDefault ? View.VISIBLE : View.GONE);
        thisFabGallery.setVisibility(showDefault ? View.VISIBLE : View.GONE);

        thisFabRemove.setVisibility(showDefault ? View.GONE : View.VISIBLE);
        thisFabEdit.setVisibility(showDefault ? View.GONE : View.VISIBLE);

        if(showDefault){
            int drawable = R.drawable.placeholder;

            // The size counts file pages registered so far. During a build, the first file page
            // sees size 1 and gets placeholder1 even if more pages follow.
            if(GlobalState.CurrentImageFabs.size() > 1 && !key.contains("1")) {
                if(key.contains("2"))
                    drawable = R.drawable.placeholder2;
                else if(key.contains("3"))
                    drawable = R.drawable.placeholder3;
            } else {
                drawable = R.drawable.placeholder1;
            }
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Builds a res: URI with the drawable id as its path, so the drawee loads the
            // resource.
            mImageView.setImageURI(new Uri.Builder().scheme(UriUtil.LOCAL_RESOURCE_SCHEME).path(String.valueOf(drawable)).build());
        }

        mImageView.postInvalidate();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        gis34LocationBinder = (GIS34LocationService.GIS34LocationServiceBinder) service;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        gis34LocationBinder = null;
    }

    @Override
    public void onBindingDied(ComponentName name) {
        gis34LocationBinder = null;
    }
}
