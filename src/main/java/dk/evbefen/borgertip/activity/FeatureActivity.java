/*
 * Lists the features of the selected data dictionary and opens AttributeActivity for the one
 * tapped. The list is rebuilt from DataAccess in onResume, not onCreate, so it refreshes each time
 * the screen returns. An optional FILTER extra of comma-separated feature ids narrows it and
 * switches the title and row prefix to topic mode. While GlobalState.HasJustSubmitted is set, the
 * activity finishes instead of refreshing.
 */
package dk.evbefen.borgertip.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import dk.evbefen.borgertip.DataAccess;
import dk.evbefen.borgertip.GlobalState;
import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.Utils;
import dk.evbefen.borgertip.adapter.ObjectAdapter;
import dk.evbefen.borgertip.object.FeatureInfo;

import java.util.ArrayList;

public class FeatureActivity extends BaseActivity {
    //region Variable declaration

    private ListView mListFeature;
    private TextView mTextInfo;
    private Toolbar mToolbar;
    /**
     * Backing list shared with mAdapter. It is cleared and refilled in place, then
     * notifyDataSetChanged tells the adapter.
     */
    private ArrayList<FeatureInfo> mItems = new ArrayList<>();
    private ObjectAdapter<FeatureInfo> mAdapter;

    private DataAccess mDataAccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feature);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mToolbar = (Toolbar) findViewById(R.id.app_bar);

        mListFeature = (ListView) findViewById(R.id.list_feature);
        mAdapter = new ObjectAdapter<>(getBaseContext(), mItems);
        mListFeature.setAdapter(mAdapter);
        mDataAccess = new DataAccess();

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(R.string.choose_category);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!GlobalState.HasJustSubmitted) {
            int ddid = mDataAccess.getSelectedDataDictionary();
            Utils.log("SELECTED DD " + ddid);
            String prefix = "";
            String filter = "";
            // A FILTER extra switches to topic mode, which changes the title and puts a prefix on
            // each row.
            if (getIntent().getStringExtra("FILTER") != null) {
                filter = getIntent().getStringExtra("FILTER");
                prefix = getString(R.string.subject_prefix);
                getSupportActionBar().setTitle(getString(R.string.select_topic));
            }
            mAdapter.setPrefix(prefix);

            Utils.log("FITLER IS " + filter);


            // Example: FILTER "3,7" gives ids 3 and 7, and "5" gives just 5. With no filter the
            // list stays empty, which means every feature is shown. A part that is not a number
            // throws NumberFormatException.
            ArrayList<Integer> filterlist = new ArrayList<Integer>();
            if (!filter.equals("")) {
                if (filter.contains(",")) {
                    String[] fvalues = filter.split(",");
                    for (String s : fvalues) {
                        filterlist.add(Integer.parseInt(s));
                    }
                } else {
                    filterlist.add(Integer.parseInt(filter));
                }
            }


            ArrayList<FeatureInfo> fis = mDataAccess.getFeatures(ddid);


            // Clearing first keeps a repeated onResume from adding the same features twice.
            mItems.clear();
            for (FeatureInfo fi : fis) {
                if (filterlist.size() == 0)
                    mItems.add(fi);
                else {
                    if (filterlist.contains(fi.FeatureId))
                        mItems.add(fi);
                }
            }
            mAdapter.notifyDataSetChanged();

            // The listener is set again on each resume. It reads mItems by position, so it follows
            // the list as last rebuilt.
            mListFeature.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    FeatureInfo featureitem = mItems.get(position);

                    // Resets the breadcrumb and clears stored attribute values before saving the
                    // new feature, so values from an earlier selection are not carried into
                    // AttributeActivity.
                    mDataAccess.setBreadcrum(0);
                    mDataAccess.deleteAttributeValues();
                    mDataAccess.setSelectedFeature(featureitem.FeatureId);

                    Intent intent = new Intent(view.getContext(), AttributeActivity.class);
                    startActivity(intent);
                }
            });
        } else
            finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
