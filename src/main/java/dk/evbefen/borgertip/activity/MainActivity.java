/*
 * Main screen: a toolbar over a ViewPager of fragments, with a SlidingTabLayout as the tab strip.
 * Which tabs exist, and in what order, is decided by getTabConfigs from three boolean string
 * resources. The adapter uses that list for the count, each fragment and each title, so all three
 * always agree. Each time it resumes it checks that Google Play services are available, and any
 * options item other than Home opens HelpActivity.
 */
package dk.evbefen.borgertip.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import dk.evbefen.borgertip.DataAccess;
import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.Utils;
import dk.evbefen.borgertip.fragment.DashboardFragment;
import dk.evbefen.borgertip.fragment.InfoFragment;
import dk.evbefen.borgertip.fragment.MyTipsFragment;
import dk.evbefen.borgertip.fragment.ProfileFragment;
import dk.evbefen.borgertip.fragment.ProfileFvstFragment;
import dk.evbefen.borgertip.fragment.RssFragment;
import dk.evbefen.borgertip.fragment.TwitterFragment;
import dk.evbefen.borgertip.ui.SlidingTabLayout;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements every fragment's interaction listener so the fragments can attach to this activity;
 * the shared onFragmentInteraction callback does nothing.
 */
public class MainActivity extends BaseActivity  implements DashboardFragment.OnFragmentInteractionListener,ProfileFragment.OnFragmentInteractionListener
        ,ProfileFvstFragment.OnFragmentInteractionListener,MyTipsFragment.OnFragmentInteractionListener,TwitterFragment.OnFragmentInteractionListener,InfoFragment.OnFragmentInteractionListener,RssFragment.OnFragmentInteractionListener {


    private Toolbar mToolbar;
    private ViewPager mViewPager;

    private SlidingTabLayout mTabs;

    private SectionsPagerAdapter mSectionsPagerAdapter;

    private LocationManager mLocationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Lock the view to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mToolbar = (Toolbar) findViewById(R.id.app_bar);
        mTabs = (SlidingTabLayout) findViewById(R.id.tabs);
        mViewPager = (ViewPager) findViewById(R.id.pager);

        // The adapter is created before the pager is set up, and mTabs.setViewPager must come
        // after mViewPager.setAdapter so the tab strip can read the page titles.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        getSupportActionBar().setLogo(R.drawable.toolbar_logo);

        getSupportActionBar().setElevation(0);

        mViewPager.setAdapter(mSectionsPagerAdapter);

        mTabs.setDistributeEvenly(false);
        // Sets the tab strip's minimum width to the full screen width, so a few tabs still span
        // the bar.
        mTabs.setMinimumWidth(Utils.getScreenSize(this).x);
        mTabs.setSelectedIndicatorColors(getResources().getColor(R.color.background));

        mTabs.setViewPager(mViewPager);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume so the user gets a prompt again after leaving to install or
        // update Play services.
        int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());

        if (statusCode != ConnectionResult.SUCCESS) {
            // The Play services error dialog uses request code 10; onActivityResult only passes
            // results on to super.
            Dialog d = GooglePlayServicesUtil.getErrorDialog(statusCode, MainActivity.this, 10);
            d.show();
        }

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Every menu item except Home opens the help screen; the call then falls through to super
        // either way.
        if (id != android.R.id.home) {
            Intent help = new Intent(this,HelpActivity.class);
            startActivity(help);
        }


        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

    }




    /**
     * Pages come from the list built by getTabConfigs. FragmentPagerAdapter keeps created
     * fragments in the FragmentManager, so getItem runs only once per position.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Unknown tab names get a PlaceholderFragment.

            String name = getTabConfigs().get(position);
            // Maps a tab key to a fragment. With show_tweet_tab false, position 3 is "info" rather
            // than "twitter", so positions are never fixed.
            switch (name) {
                case "info":

                    return new InfoFragment();
                case "profile":

                    DataAccess da = new DataAccess();
                    // The profile tab shows the extended profile only when an app config is loaded
                    // and marks the user as extended; a null config falls back to the normal
                    // profile.
                    if (da.getAppConfig() != null && da.getAppConfig().getGetAppConfigResult().isExtendedUser()) {

                        return new ProfileFvstFragment();
                    } else {
                        return new ProfileFragment();
                    }
                case "dashboard":

                    return new DashboardFragment();
                case "mytips":


                    return new MyTipsFragment();
                case "twitter":

                    return new TwitterFragment();
                case "rss":

                    return new RssFragment();
                default:
                    // Only reached for a key not listed above; the section number is 1-based
                    // (position 2 gives 3).
                    return PlaceholderFragment.newInstance(position + 1);

            }
        }

        @Override
        public int getCount() {
            // Equals the number of keys getTabConfigs returns: 3 fixed tabs plus up to 3 optional
            // ones, so 3 to 6.
            return getTabConfigs().size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            // Uses the same key list as getItem so each title matches its page; unknown keys get a
            // null title.
            String name = getTabConfigs().get(position);
            switch (name) {
                case "info":
                    return getString(R.string.title_section5).toUpperCase(l);
                case "profile":
                    return getString(R.string.title_section3).toUpperCase(l);
                case "dashboard":
                    return getString(R.string.title_section1).toUpperCase(l);
                case "mytips":
                    return getString(R.string.title_section2).toUpperCase(l);
                case "twitter":
                    return getString(R.string.title_section4).toUpperCase(l);
                case "rss":
                    return getString(R.string.title_section6).toUpperCase(l);
                default:
                    return null;
            }
        }


        /**
         * Builds a new list on every call: dashboard, mytips and profile always come first, then
         * twitter, info and rss each only if its flag is set. With all flags set the order is
         * dashboard, mytips, profile, twitter, info, rss.
         */
        private ArrayList<String> getTabConfigs() {
            ArrayList<String> tabconfigs = new ArrayList<>();


            tabconfigs.add("dashboard");

            tabconfigs.add("mytips");
            tabconfigs.add("profile");
            // Boolean.parseBoolean is true only for "true" in any case; any other resource text
            // hides the tab.
            boolean showTweet = Boolean.parseBoolean(getString(R.string.show_tweet_tab));
            if (showTweet)
                tabconfigs.add("twitter");


            boolean showInfo = Boolean.parseBoolean(getString(R.string.show_info_tab));
            if(showInfo)
                tabconfigs.add("info");

            boolean showRss = Boolean.parseBoolean(getString(R.string.show_rss_tab));
            if (showRss)
                tabconfigs.add("rss");


            return tabconfigs;
        }


    }


    @Override
    public void onFragmentInteraction(Uri uri) {
        //you can leave it empty
    }

    /**
     * Switches the pager to the key's tab: dashboard, mytips and profile have fixed places, the
     * optional tabs are found in the tab list. A key not listed leaves the current page as it is.
     */
    public void showFragment(String name) {
        switch (name) {
            case "info":

                mViewPager.setCurrentItem(mSectionsPagerAdapter.getTabConfigs().indexOf(name));
                break;
            case "profile":
                mViewPager.setCurrentItem(2);
                break;
            case "dashboard":

                mViewPager.setCurrentItem(0);
                break;
            case "mytips":

                mViewPager.setCurrentItem(1);
                break;
            case "twitter":

                mViewPager.setCurrentItem(mSectionsPagerAdapter.getTabConfigs().indexOf(name));
                break;
            case "rss":

                mViewPager.setCurrentItem(mSectionsPagerAdapter.getTabConfigs().indexOf(name));
                break;

        }
    }


    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The section number travels in the arguments Bundle, which the system keeps when it
            // recreates the fragment.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflates the fragment_main layout without attaching it, since the pager attaches the
            // returned view itself.
            return inflater.inflate(R.layout.fragment_main, container, false);
        }
    }


}
