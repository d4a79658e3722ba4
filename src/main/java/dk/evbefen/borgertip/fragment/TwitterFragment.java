/*
 * Shows the timeline of the account named by the twitter_user string resource, using the Twitter
 * kit's TweetTimelineListAdapter. RefreshList builds a UserTimeline and a new adapter inside an
 * RxJava Observable that runs on the computation scheduler. The adapter is delivered on the main
 * thread and set on the ListView, replacing the previous one. A refresh runs on every resume,
 * pull-to-refresh and sync-button tap. Errors are logged through CrashlyticsHelper and only stop
 * the spinner.
 */
package dk.evbefen.borgertip.fragment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter;
import com.twitter.sdk.android.tweetui.UserTimeline;

import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.object.TipInfo;
import dk.evbefen.borgertip.ui.FloatingActionButton;
import dk.evbefen.borgertip.utils.CrashlyticsHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link TwitterFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link TwitterFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TwitterFragment extends Fragment {

    private TextView mTitle;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private ListView mListTweets;
    private ArrayList<TipInfo> mItems = new ArrayList<>();

    private FloatingActionButton mFabSync;

    private OnFragmentInteractionListener mListener;

    public TwitterFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment TwitterFragment.
     */
    public static TwitterFragment newInstance(String param1, String param2) {
        TwitterFragment fragment = new TwitterFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_twitter, container, false);

        mTitle = v.findViewById(R.id.text_help_title);
        mSwipeRefreshLayout = v.findViewById(R.id.swipe_refresh_list_tweet);
        mListTweets = v.findViewById(R.id.list_tweets);

        mFabSync = new FloatingActionButton.Builder(getActivity(), (FrameLayout) v.findViewById(R.id.fab_sync))
                .withDrawable(getResources().getDrawable(R.drawable.ic_sync_white_24dp))
                .withButtonColor(getResources().getColor(R.color.accent))
                .withGravity(Gravity.BOTTOM|Gravity.RIGHT)
                .withMargins(0, 0, 16, 16)
                .create();

        // The two strings are joined with no separator, so any spacing must be part of
        // twitter_info_title.
        mTitle.setText(getString(R.string.twitter_info_title) + getString(R.string.twitter_user));

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                RefreshList();
            }
        });

        mFabSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RefreshList();
            }
        });

        return v;
    }

    /**
     * The spinner starts here and is stopped by onNext or onError below.
     */
    private void RefreshList() {
        mSwipeRefreshLayout.setRefreshing(true);

        Observable.create(new ObservableOnSubscribe<TweetTimelineListAdapter>() {
            @Override
            public void subscribe(ObservableEmitter<TweetTimelineListAdapter> subscriber) throws Exception {
                // The timeline and adapter are built on a computation thread; getString and
                // getActivity are called from that thread.
                UserTimeline userTimeline = new UserTimeline.Builder().screenName(getString(R.string.twitter_user)).build();
                // Emits exactly one adapter and then completes, so onNext runs once for each
                // refresh.
                subscriber.onNext(new TweetTimelineListAdapter(getActivity(), userTimeline));
                subscriber.onComplete();
            }
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<TweetTimelineListAdapter>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(TweetTimelineListAdapter adapter) {
                        // Each refresh sets a new adapter, replacing the old one; the adapter
                        // loads the tweets itself.
                        mListTweets.setAdapter(adapter);
                        mSwipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the error is logged and the spinner stops; the list keeps
                        // whatever adapter it had before.
                        CrashlyticsHelper.logE(e);
                        mSwipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Builds a fresh timeline adapter every time the fragment resumes.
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
            // The host activity must implement OnFragmentInteractionListener; otherwise attaching
            // throws a ClassCastException naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so onButtonPressed does nothing once the fragment is detached.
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
}
