/*
 * Shows the items of an RSS feed in a list and reloads them on every resume, every pull-to-refresh
 * and every sync-button tap. RefreshList starts a GetRssFeedLocal AsyncTask with the feed address
 * from resources. The task reads the feed on a background thread and then, on the main thread,
 * replaces the contents of mItems, the list that backs RssAdapter, and updates the title. Tapping
 * an item opens its link in a browser when the link contains an http or https scheme, and shows a
 * toast otherwise.
 */
package dk.evbefen.borgertip.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.Utils;
import dk.evbefen.borgertip.adapter.RssAdapter;
import dk.evbefen.borgertip.rss.RssItem;
import dk.evbefen.borgertip.rss.RssReader;
import dk.evbefen.borgertip.ui.FloatingActionButton;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link RssFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link RssFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RssFragment extends Fragment {

    private ProgressDialog mProgressDialog;
    private TextView mTitle;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private ListView mList;
    private RssAdapter mAdapter;
    /**
     * The adapter, the click handler and the task all share this single list, so it is refilled in
     * place rather than replaced.
     */
    private ArrayList<RssItem> mItems = new ArrayList<>();

    private FloatingActionButton mFabSync;

    private OnFragmentInteractionListener mListener;

    public RssFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment RssFragment.
     */
    public static RssFragment newInstance(String param1, String param2) {
        RssFragment fragment = new RssFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_rss, container, false);

        mTitle = v.findViewById(R.id.text_help_title);
        mSwipeRefreshLayout = v.findViewById(R.id.swipe_refresh_list_tip);
        mList = v.findViewById(R.id.list_tips);
        // The adapter holds mItems itself, so clear and addAll followed by notifyDataSetChanged
        // are enough to redraw the list.
        mAdapter = new RssAdapter<>(getActivity().getBaseContext(), mItems);
        mList.setAdapter(mAdapter);

        mFabSync = new FloatingActionButton.Builder(getActivity(), (FrameLayout) v.findViewById(R.id.fab_sync))
                .withDrawable(getResources().getDrawable(R.drawable.ic_sync_white_24dp))
                .withButtonColor(getResources().getColor(R.color.accent))
                .withGravity(Gravity.BOTTOM|Gravity.RIGHT)
                .withMargins(0, 0, 16, 16)
                .create();

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> adapterView, View clickedView, int position, long id) {
                // The click position indexes mItems directly, which matches the adapter because
                // both use the same list.
                RssItem item = mItems.get(position);
                String link = item.getLink();
                if (!link.equals("") && (link.contains("http://") || link.contains("https://"))) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink()));
                    startActivity(browserIntent);
                } else {
                    // Invalid or empty links show a toast with the link text instead of opening a
                    // browser.
                    Utils.showToast(getActivity(), "Ugyldig link:\n" + link);
                }
            }
        });

        mFabSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RefreshList();
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                RefreshList();
            }
        });

        return v;
    }

    /**
     * Each call starts a separate task, so overlapping refreshes can run together and the last one
     * to finish sets the list.
     */
    private void RefreshList() {
        mSwipeRefreshLayout.setRefreshing(true);
        new GetRssFeedLocal().execute(getString(R.string.rss_feed_address));
    }

    private class GetRssFeedLocal extends AsyncTask<String, Void, Void> {
        /**
         * Stays null if the RssReader constructor throws; then onPostExecute keeps the old items.
         */
        private ArrayList<RssItem> mNewItems;

        @Override
        protected Void doInBackground(String... params) {
            try {
                RssReader rss = new RssReader(params[0]);
                // Assigned before reading, so an exception from getItems leaves an empty list here
                // and the shown list is then cleared.
                mNewItems = new ArrayList<>();
                for (RssItem rssItem : rss.getItems()) {
                    mNewItems.add(rssItem);
                }
            }
            catch (Exception e) {
                // Errors are only logged; onPostExecute still runs and stops the refresh spinner.
                Utils.log("" + e);
            }
            return null;
        }

        @Override protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (mNewItems != null) {
                mItems.clear();
                mItems.addAll(mNewItems);
            }
            // Runs even when nothing changed, so the spinner always stops and the title always
            // reflects the current item count.
            mAdapter.notifyDataSetChanged();
            mSwipeRefreshLayout.setRefreshing(false);
            // An empty list switches the title to rss_page_title_alt; any items restore
            // rss_page_title.
            if (mItems.size() == 0) {
                mTitle.setText(R.string.rss_page_title_alt);
            }
            else {
                mTitle.setText(R.string.rss_page_title);
            }
        }
    }

    /**
     * Reloads the feed every time the fragment resumes, not only on first display.
     */
    @Override
    public void onResume() {
        super.onResume();
        RefreshList();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnFragmentInteractionListener or attaching fails
            // with a ClassCastException.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private void showProgressDialog(String title, String message) {
        mProgressDialog = ProgressDialog.show(getActivity(), title, message);
    }
}
