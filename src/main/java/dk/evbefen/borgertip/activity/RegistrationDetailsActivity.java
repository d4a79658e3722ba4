/*
 * Shows a registration that is stored on the device and not yet (fully) uploaded: the values the
 * user entered, one row each, images as pictures. The registration's r_id comes in the int extra
 * "rig". The delete button removes the registration and its values after a confirmation and
 * closes the screen.
 */
package dk.evbefen.borgertip.activity;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import dk.evbefen.borgertip.DataAccess;
import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.Utils;
import dk.evbefen.borgertip.adapter.RegistrationDetailAdapter;
import dk.evbefen.borgertip.object.FeatureInfo;
import dk.evbefen.borgertip.object.Registration;
import dk.evbefen.borgertip.object.RegistrationValue;

import java.util.ArrayList;

public class RegistrationDetailsActivity extends BaseActivity {

    /**
     * Int extra: the r_id of the registration to show.
     */
    public static final String EXTRA_REGISTRATION_ID = "rig";

    @BindView(R.id.details_list) protected RecyclerView detailsList;
    @BindView(R.id.app_bar) protected Toolbar mToolbar;

    private Unbinder mUnbinder;
    private DataAccess mDataAccess;
    private int mRegistrationId;
    private AlertDialog mDeleteDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_registration_details);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Must follow setContentView: the binding looks the views up in the content.
        mUnbinder = ButterKnife.bind(this);

        mDataAccess = new DataAccess();
        mRegistrationId = getIntent().getIntExtra(EXTRA_REGISTRATION_ID, -1);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        Registration registration = mDataAccess.getRegistration(mRegistrationId);
        if (registration == null) {
            Utils.log("Registration " + mRegistrationId + " not found");
            finish();
            return;
        }

        String featureName = getFeatureName(registration);
        if (featureName != null) {
            getSupportActionBar().setTitle(featureName);
        }
        getSupportActionBar().setSubtitle(registration.getFullDateText());

        ArrayList<RegistrationValue> values = mDataAccess.getRegistrationValues(mRegistrationId);
        detailsList.setLayoutManager(new LinearLayoutManager(this));
        detailsList.setAdapter(new RegistrationDetailAdapter(values));
    }

    /**
     * @return the name of the registration's feature, or null if it is no longer known
     */
    private String getFeatureName(Registration registration) {
        for (FeatureInfo feature : mDataAccess.getFeatures(registration.DataDictionaryId)) {
            if (feature.FeatureId == registration.FeatureId) {
                return feature.Name;
            }
        }
        return null;
    }

    /**
     * Bound to delete_registration_FAB: asks for confirmation, then deletes and closes.
     */
    protected void onDeleteRegistrationFAB() {
        if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
            return;
        }
        mDeleteDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.delete_title)
                .setMessage(R.string.delete_text)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Utils.log("Deleting registration " + mRegistrationId);
                        mDataAccess.deleteRegistration(mRegistrationId);
                        setResult(RESULT_OK);
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        mDeleteDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
            mDeleteDialog.dismiss();
        }
        if (mUnbinder != null) {
            mUnbinder.unbind();
            mUnbinder = null;
        }
        super.onDestroy();
    }
}
