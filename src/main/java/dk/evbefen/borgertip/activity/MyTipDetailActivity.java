/*
 * Shows one of the user's tips, the one whose id is in GlobalState.CurrentTipId, as read from
 * DataAccess, and lets the user delete it. onResume registers mReceiver for delete results. It
 * then either draws the tip at once with ShowTipDetails or, when opened from a notification, first
 * asks BorgertipService to fetch tips and draws them when GET_TIPS_OK arrives; swipe-to-refresh
 * takes the same fetch path. Deletion goes through a confirmation dialog, a progress dialog and a
 * DELETE_TIP service request, and the receiver closes the activity on success. The receiver is
 * unregistered in onPause, so broadcasts sent while paused are not seen here.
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
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.drawee.view.SimpleDraweeView;

import dk.evbefen.borgertip.BorgertipService;
import dk.evbefen.borgertip.DataAccess;
import dk.evbefen.borgertip.GlobalState;
import dk.evbefen.borgertip.ObjectParser;
import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.Utils;
import dk.evbefen.borgertip.object.AttributeInfo;
import dk.evbefen.borgertip.object.TipInfo;
import dk.evbefen.borgertip.object.TipLogInfo;
import dk.evbefen.borgertip.ui.FloatingActionButton;
import dk.evbefen.borgertip.utils.CrashlyticsHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class MyTipDetailActivity extends BaseActivity {

	@BindView(R.id.app_bar) protected Toolbar mToolbar;

	@BindView(R.id.text_tip_detail_type) protected TextView mTextType;
	@BindView(R.id.text_tip_detail_dato) protected TextView mTextDato;
	@BindView(R.id.text_tip_detail_address) protected TextView mTextAdresse;
	@BindView(R.id.text_tip_detail_status) protected TextView mTextStatus;
	@BindView(R.id.tipAddressLabel) protected TextView addressLabel;
	@BindView(R.id.tipStatusLabel) protected TextView statusLabel;

	/**
	 * Container for the attribute rows and tip log messages; ShowTipDetails empties it and fills
	 * it again on every call.
	 */
	@BindView(R.id.layout_details_extra) protected LinearLayout mLayoutDetails; 

	@BindView(R.id.swipe_refresh_tip_detail)
	protected SwipeRefreshLayout mSwipeRefreshLayout;

	/**
	 * Built in code from the fab_delete frame rather than bound by ButterKnife. ShowTipDetails
	 * hides it for some statuses, and no code here shows it again.
	 */
	private FloatingActionButton mFabDelete;
	
	private DataAccess mDataAccess;
	/**
	 * Set only by showProgressDialog during a delete; the receiver dismisses it whenever any
	 * broadcast arrives.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_tip_detail);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Must follow setContentView, because binding looks the views up in the content that was
		// just set.
		ButterKnife.bind(this);



		mDataAccess = new DataAccess();

		mFabDelete = new FloatingActionButton.Builder(this,(FrameLayout) findViewById(R.id.fab_delete))
				.withDrawable(getResources().getDrawable(R.drawable.ic_delete_white_24dp))
				.withButtonColor(getResources().getColor(R.color.accent))
				.withGravity(Gravity.BOTTOM | Gravity.RIGHT)
				.withMargins(0, 0, 16, 16)
				.create();
		
		mFabDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.log("slet tip "+GlobalState.CurrentTipId);
				// Dialog id 0 selects the delete confirmation in makeDialog.
				makeDialog(0);
			}
		});
		
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

			@Override
			public void onRefresh() {

				// These fetch actions are added to the same receiver that onResume registered for
				// delete results; the tip is redrawn when GET_TIPS_OK comes back.
				IntentFilter filter = new IntentFilter();
				filter.addAction("dk.evbefen.borgertip.GET_TIPS_OK");
				filter.addAction("dk.evbefen.borgertip.GET_TIPS_FAILED");
				registerReceiver(mReceiver, filter);

				// start service
				Intent intent = new Intent(getBaseContext(), BorgertipService.class);
				intent.addCategory("dk.evbefen.borgertip.GET_TIPS");
				startService(intent);


			}
		});

		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);


	}

	/**
	 * One receiver handles both fetch and delete results, branching on the broadcast action.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Dismissed before the action is checked, so the progress spinner closes on both
			// success and failure. A dismiss error, for example from a window that is already
			// gone, is only logged.
			if (mProgressDialog != null)
			{
				try
				{
					mProgressDialog.dismiss();
				}
				catch (Exception e)
				{
					Utils.log("dialog "+e.toString());
				}
			}

			if (intent.getAction().equals("dk.evbefen.borgertip.GET_TIPS_OK"))
			{
				ShowTipDetails();
			}
			else if (intent.getAction().equals("dk.evbefen.borgertip.GET_TIPS_FAILED"))
			{
				Utils.showToast(getBaseContext(),getString(R.string.error_update_tips));
				mSwipeRefreshLayout.setRefreshing(false);
			}
			else if (intent.getAction().equals("dk.evbefen.borgertip.DELETE_TIP_OK"))
			{
				
				// The tip no longer exists, so the activity closes.
				finish();
			}
			else if (intent.getAction().equals("dk.evbefen.borgertip.DELETE_TIP_FAILED"))
			{
				Utils.showToast(getBaseContext(), "Kunne ikke slette borgertip. Prøv igen senere.");
			}
		}
	};

	@Override
	public void onPause()
	{
		super.onPause();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; that error is caught and logged.
		try
		{
			unregisterReceiver(mReceiver);
		}
		catch (Exception e)
		{
			Utils.log(e.toString());
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction("dk.evbefen.borgertip.DELETE_TIP_OK");
		filter.addAction("dk.evbefen.borgertip.DELETE_TIP_FAILED");
		registerReceiver(mReceiver, filter);

		// An id of -1 means no tip is selected, and the activity closes right away.
		if (GlobalState.CurrentTipId != -1)
		{
			Utils.log("TIP ID "+GlobalState.CurrentTipId);

			if (GlobalState.CalledFromNotification)
			{

				// Cleared first so that later resumes draw from stored data without fetching
				// again.
				GlobalState.CalledFromNotification = false;

				IntentFilter filter2 = new IntentFilter();
				filter2.addAction("dk.evbefen.borgertip.GET_TIPS_OK");
				filter2.addAction("dk.evbefen.borgertip.GET_TIPS_FAILED");
				registerReceiver(mReceiver, filter2);

				// start service
				Intent intent = new Intent(getBaseContext(), BorgertipService.class);
				intent.addCategory("dk.evbefen.borgertip.GET_TIPS");
				startService(intent);
			}
			else
			{
				ShowTipDetails();
			}
		}
		else
			finish();

	}

	/**
	 * For the "Besked" status the address and status rows and their labels are hidden; every other
	 * status shows them.
	 */
	private void setBeskedVisibility(boolean isBesked) {
		mTextAdresse.setVisibility(isBesked ? View.GONE : View.VISIBLE);
		addressLabel.setVisibility(isBesked ? View.GONE : View.VISIBLE);
		mTextStatus.setVisibility(isBesked ? View.GONE : View.VISIBLE);
		statusLabel.setVisibility(isBesked ? View.GONE : View.VISIBLE);
	}

	/**
	 * Fills the header fields, maps the status to display text, then rebuilds mLayoutDetails from
	 * the parsed attributes and inserts the tip log block once.
	 */
	private void ShowTipDetails() {


		TipInfo tip = mDataAccess.getTip(GlobalState.CurrentTipId);
		// A missing tip is reported as an exception, and the activity closes instead of showing
		// empty fields.
		if (tip == null) {
			CrashlyticsHelper.logE(new Exception("TipInfo is null in MyTipsDetails activity"));
			finish();
			return;
		}

		mTextDato.setText(tip.Timestamp);
		mTextType.setText(tip.Feature);
		mTextAdresse.setText(tip.Address);

		// Resets visibility first, because a refresh may redraw a tip whose status changed from
		// "Besked".
		setBeskedVisibility(false);

		// Any non-empty status is shown as it is, unless one of the known values below replaces it
		// with a localized string.
		if (!TextUtils.isEmpty(tip.Status)) {
			mTextStatus.setText(tip.Status);
		}
		if ("Registreret".equals(tip.Status)) {
			mTextStatus.setText(getString(R.string.tip_status_registreret));
		}
		else if ("Tildelt".equals(tip.Status))
		{
			mTextStatus.setText(getString(R.string.tip_status_tildelt));
			// From "Tildelt" on (also "Udført" and "Afvist") the delete button is hidden;
			// "Registreret" and unknown statuses leave it as it was.
			mFabDelete.setVisibility(View.GONE);
		}
		else if ("Udført".equals(tip.Status))
		{
			mTextStatus.setText(getString(R.string.tip_status_udfoert));
			mFabDelete.setVisibility(View.GONE);
		}
		else if ("Afvist".equals(tip.Status))
		{
			mTextStatus.setText(getString(R.string.tip_status_afvist));
			mFabDelete.setVisibility(View.GONE);
		}
		else if ("Besked".equalsIgnoreCase(tip.Status)) {
			setBeskedVisibility(true);
		}

		// dynamic details layout
		try {


			// remove all views
			mLayoutDetails.removeAllViews();


			// The first pass only sets hasImage and hasBemaerkning. The attributes are parsed a
			// second time for the pass that builds the views.
			ArrayList<AttributeInfo> attributesList = null;
			ArrayList<AttributeInfo> attributesTmp = ObjectParser.parseAttributes(tip.Attributes);

			boolean hasImage = false;
			boolean hasBemaerkning = false;

			Iterator<AttributeInfo> attIterator = attributesTmp.iterator();
			while (attIterator.hasNext()) {

				AttributeInfo ai = attIterator.next();
				if (ai.Name.contains("Billede")) {
					hasImage = true;
				}

				if (ai.Name.contains("Bemærkning")) {
					hasBemaerkning = true;
				}
			}

			attributesList = ObjectParser.parseAttributes(tip.Attributes);
			boolean billedeHeaderAdded = false;

			// the messages are shown once: before the image, else after the remark, else after the damage type
			attIterator = attributesList.iterator();
			while (attIterator.hasNext()) {

				AttributeInfo ai = attIterator.next();

				// Example: for attributes [Skadestype, Bemærkning, Billede], hasImage is true, so
				// the messages appear just before the Billede label. For [Skadestype, Bemærkning]
				// they follow the Bemærkning value, and for [Skadestype] alone they follow the
				// Skadestype value.
				if (ai.Name.contains("Billede") && !billedeHeaderAdded) {

					ArrayList<TipLogInfo> tipLog = ObjectParser.parseTipLog(tip.TipLog);

					if (tipLog.size() > 0) {

						TextView tv = getMessageTextView();
						tv.setText(Html.fromHtml("<b>" + getString(R.string.messages_from) + ":</b>"));

						makeLinkClickable (tv);
						mLayoutDetails.addView(tv);

						for (TipLogInfo tli : tipLog) {

							setTimestamp (tli);

							TextView tvTipLog = getMessageTextView();
							tvTipLog.setText(Html.fromHtml(tli.Log));

							makeLinkClickable (tvTipLog);
							mLayoutDetails.addView(tvTipLog);
							// 42 px of bottom padding separates each message from the next row.
							tvTipLog.setPadding(0, 0, 0, 42);
						}
					}
					else {

						// Ingen beskeder
						TextView tvTipLog = getMessageTextView();
						tvTipLog.setText(Html.fromHtml("Ingen beskeder"));
						mLayoutDetails.addView(tvTipLog);
						tvTipLog.setPadding(0, 0, 0, 42);

						makeLinkClickable (tvTipLog);

					}

					billedeHeaderAdded = true;

				}

				// Every attribute gets a bold name row, followed by either an image or a text
				// value.
				TextView tvAttDetails = getMessageTextView();
				tvAttDetails.setText(Html.fromHtml("<b>" + ai.Name + ":</b>"));
				tvAttDetails.setTypeface(Typeface.DEFAULT_BOLD);
				mLayoutDetails.addView(tvAttDetails);

				// A value pointing at imageServer.ashx is loaded as an image from that URI instead
				// of being shown as text.
				if (ai.Value.contains("imageServer.ashx")) {
					SimpleDraweeView view = (SimpleDraweeView) LayoutInflater.from(getBaseContext())
							.inflate(R.layout.tip_detail_image, null);
					view.setImageURI(Uri.parse(ai.Value));
					mLayoutDetails.addView(view);
				} else {

					tvAttDetails = getMessageTextView();
					tvAttDetails.setText(ai.Value);
					tvAttDetails.setPadding(0, 0, 0, 42);

					mLayoutDetails.addView(tvAttDetails);

				}


				if (ai.Name.contains("Bemærkning")) {

					// Runs only when there is no image attribute to anchor the messages and they
					// have not been added yet.
					if (!billedeHeaderAdded && !hasImage) {

						ArrayList<TipLogInfo> tipLog = ObjectParser.parseTipLog(tip.TipLog);

						if (tipLog.size() > 0) {

							tvAttDetails = getMessageTextView();
							tvAttDetails.setText(Html.fromHtml("<b>" + getString(R.string.messages_from) + ":</b>"));

							makeLinkClickable(tvAttDetails);

							mLayoutDetails.addView(tvAttDetails);

							for (TipLogInfo tli : tipLog) {

								setTimestamp (tli);

								TextView tvTipLog = getMessageTextView();
								tvTipLog.setText(Html.fromHtml(tli.Log));

								makeLinkClickable(tvTipLog);

								mLayoutDetails.addView(tvTipLog);
								tvTipLog.setPadding(0, 0, 0, 42);
							}
						}
						else {

							// Ingen beskeder
							tvAttDetails = getMessageTextView();
							makeLinkClickable(tvAttDetails);
							tvAttDetails.setText(Html.fromHtml("Ingen beskeder"));
							mLayoutDetails.addView(tvAttDetails);
							tvAttDetails.setPadding(0, 0, 0, 42);


						}

						billedeHeaderAdded = true;
					}
				}
				else if (!billedeHeaderAdded && !hasImage && !hasBemaerkning) {

					// Used only when there is neither an image nor a remark attribute. This branch
					// always adds the header, even before the log is known to be empty.
					if (ai.Name.contains("Skadestype")) {
						tvAttDetails = getMessageTextView();
						tvAttDetails.setText(Html.fromHtml("<b>" + getString(R.string.messages_from) + ":</b>"));

						makeLinkClickable(tvAttDetails);
						mLayoutDetails.addView(tvAttDetails);

						ArrayList<TipLogInfo> tipLog = ObjectParser.parseTipLog(tip.TipLog);

						if (tipLog.size() > 0)
						{

							for (TipLogInfo tli : tipLog)
							{

								setTimestamp (tli);

								TextView tvTipLog = getMessageTextView();
								tvTipLog.setText(Html.fromHtml(tli.Log));
								mLayoutDetails.addView(tvTipLog);
								tvTipLog.setPadding(0, 0, 0, 42);
								makeLinkClickable(tvTipLog);
							}
						}
						else
						{
							// Ingen beskeder
							TextView tvTipLog = getMessageTextView();
							tvTipLog.setText(Html.fromHtml("Ingen beskeder"));
							mLayoutDetails.addView(tvTipLog);
							tvTipLog.setPadding(0, 0, 0, 42);
							makeLinkClickable(tvTipLog);
						}

						billedeHeaderAdded = true;
					}

				}
			}

			// Fallback when no anchor attribute matched: non-empty messages are appended at the
			// end, and an empty log adds nothing.
			if (!billedeHeaderAdded)
			{

				ArrayList<TipLogInfo> tipLog = ObjectParser.parseTipLog(tip.TipLog);

				if (tipLog.size() > 0) {

					TextView tvAttDetails = getMessageTextView();
					tvAttDetails.setText(Html.fromHtml("<b>" + getString(R.string.messages_from) + ":</b>"));

					makeLinkClickable(tvAttDetails);
					mLayoutDetails.addView(tvAttDetails);

					for (TipLogInfo tli : tipLog) {

						setTimestamp (tli);

						TextView tvTipLog = getMessageTextView();
						tvTipLog.setText(Html.fromHtml(tli.Log));
						mLayoutDetails.addView(tvTipLog);
						tvTipLog.setPadding(0, 0, 0, 42);

						makeLinkClickable(tvTipLog);
					}
				}
			}

		} catch (Exception e) {

			Utils.log(e.toString());
		}

		// Stops the refresh indicator whichever path led here: a swipe, a fetch after a
		// notification, or a plain resume.
		mSwipeRefreshLayout.setRefreshing(false);

	}

	private void makeLinkClickable(TextView textView)
	{
		// Turns web, email, phone and map text into links; the movement method is what lets taps
		// on those links reach their targets.
		Linkify.addLinks(textView, Linkify.ALL);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void setTimestamp (TipLogInfo tli) {

		// Adds a timestamp row above the log entry, unless the timestamp is empty or the literal
		// text "null".
		if (!TextUtils.isEmpty(tli.Timestamp) && !TextUtils.equals(tli.Timestamp, "null")) {

			TextView tvLogTime = getMessageTextView();
			tvLogTime.setText(Html.fromHtml(tli.Timestamp));
			mLayoutDetails.addView(tvLogTime);
		}

	}

	private TextView getMessageTextView()
	{
		// Each call inflates a new view without a parent, ready to be added to mLayoutDetails.
		return (TextView) LayoutInflater.from(getBaseContext())
				.inflate(R.layout.tip_detail_text, null);
	}

	private void makeDialog(int dialog) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (dialog == 0) {
			builder.setTitle(getString(R.string.delete_title));
			builder.setMessage(getString(R.string.delete_text));

			// Not cancelable, so the user must answer yes or no.
			builder.setCancelable(false);
			builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					// Start progressbar
					showProgressDialog(getString(R.string.wait), getString(R.string.delete));
					
					// start service
					Intent intent = new Intent(MyTipDetailActivity.this.getBaseContext(), BorgertipService.class);
					intent.addCategory("dk.evbefen.borgertip.DELETE_TIP");
					// The service is told which tip to delete; its result comes back as
					// DELETE_TIP_OK or DELETE_TIP_FAILED through mReceiver.
					intent.putExtra("TIP_ID", GlobalState.CurrentTipId);
					startService(intent);

				}
			});
			builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}

		builder.create().show();

	}

	private void showProgressDialog(String title, String msg) {

		// Kept in a field so that the receiver can dismiss it when the delete result arrives.
		mProgressDialog =
				ProgressDialog.show(this, title, msg);

	} 
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The toolbar's up arrow closes this screen.
		if (id == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

}
