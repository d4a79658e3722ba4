/*
 * Shows the user's tips as one list in two sections: locally stored registrations that are not
 * fully uploaded, followed by tips already created. Both are read through DataAccess inside RxJava
 * observables and applied to the views on the main thread. A refresh starts BorgertipService with
 * a GET_TIPS category and registers mReceiver, whose broadcast action decides whether to reload
 * both sections, re-read only the pending ones, fetch again, or stop the spinner with an error
 * toast. The receiver is registered lazily in RefreshList and unregistered in onPause, and
 * mReceiverRegistered tracks which state it is in.
 */
package dk.evbefen.borgertip.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import dk.evbefen.borgertip.BorgertipService;
import dk.evbefen.borgertip.DataAccess;
import dk.evbefen.borgertip.GlobalState;
import dk.evbefen.borgertip.ObjectParser;
import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.Utils;
import dk.evbefen.borgertip.activity.MyTipDetailActivity;
import dk.evbefen.borgertip.activity.RegistrationDetailsActivity;
import dk.evbefen.borgertip.adapter.MyTipsAdapter;
import dk.evbefen.borgertip.adapter.SubmittingTipsAdapter;
import dk.evbefen.borgertip.object.Registration;
import dk.evbefen.borgertip.object.RegistrationValue;
import dk.evbefen.borgertip.object.TipInfo;
import dk.evbefen.borgertip.ui.FloatingActionButton;
import dk.evbefen.borgertip.utils.CrashlyticsHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import me.mvdw.recyclerviewmergeadapter.adapter.RecyclerViewMergeAdapter;

/**
 * Handles clicks from both list sections: created tips, and pending registrations with their
 * delete, open and retry actions.
 */
public class MyTipsFragment extends Fragment implements MyTipsAdapter.OnMyTipClickListener, SubmittingTipsAdapter.OnTipUnderCreationClicked {

    @BindView(R.id.swipe_refresh_list_tip)
    protected SwipeRefreshLayout mSwipeRefreshLayout;

    @BindView(R.id.list_tips)
    protected RecyclerView mListTips;

    @BindView(R.id.text_help_title)
    protected TextView mTitle;

    private FloatingActionButton mFabSync;

    private OnFragmentInteractionListener mListener;
    /**
     * Created tips from the last loadTips run, cleared and refilled in place and then handed to
     * tipsAdapter.
     */
    private ArrayList<TipInfo> mItems = new ArrayList<>();

    /**
     * This same list object is given to SubmittingTipsAdapter in onCreateView, so every update
     * clears and refills it rather than assigning a new list.
     */
    private List<Registration> tipsNotYetSynchronized = new ArrayList<>();
    private AlertDialog deleteConfirmationDialog = null;
    private ProgressDialog mProgressDialog;
    /**
     * Set when RefreshList registers mReceiver and reset in onPause, so repeated refreshes between
     * resume and pause register the receiver only once.
     */
    private boolean mReceiverRegistered = false;
    private MyTipsAdapter tipsAdapter;

    private RecyclerViewMergeAdapter recyclerViewMergeAdapter;

    /**
     * Cold observable: each subscription runs the query again on the single scheduler and emits
     * one list on the main thread.
     */
    private Observable<List<Registration>> registrationObservable = Observable.create(new ObservableOnSubscribe<List<Registration>>() {
        @Override
        public void subscribe(ObservableEmitter<List<Registration>> emitter) throws Exception {
            DataAccess dataAccess = new DataAccess();
            List<Registration> registrationElements = dataAccess.getRegistrations();
            List<Registration> otherRegistrationElements = new ArrayList<>();

            for (Registration registrationElement : registrationElements) {
                boolean alreadyUploaded = false;
                // A registration is treated as uploaded only when its Upload is neither 0 nor -1
                // and every attribute has Upload == 1. For example, Upload 2 with attributes [1,
                // 1] is dropped, Upload 2 with [1, 0] is kept, and Upload 0 is always kept; a
                // registration with Upload 2 and no attributes counts as uploaded because the loop
                // never clears the flag.
                if (registrationElement.Upload != 0 && registrationElement.Upload != -1) {
                    alreadyUploaded = true;
                    for (RegistrationValue registrationValueElement : registrationElement.Attributes) {
                        if (registrationValueElement.Upload != 1) {
                            alreadyUploaded = false;
                            break;
                        }
                    }
                }

                if (!alreadyUploaded) {
                    otherRegistrationElements.add(registrationElement);
                }
            }

            // Reverses the order that getRegistrations returned.
            Collections.reverse(otherRegistrationElements);
            emitter.onNext(otherRegistrationElements);
            emitter.onComplete();
        }
    }).subscribeOn(Schedulers.single()).observeOn(AndroidSchedulers.mainThread());

    /**
     * Receives the service results while registered, that is from RefreshList until onPause.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Any open progress dialog is closed first; a failing dismiss is only logged so the
            // action below still runs.
            if (mProgressDialog != null) {
                try {
                    mProgressDialog.dismiss();
                } catch (Exception ex) {
                    Utils.log("dialog " + ex.toString());
                }
            }
            // GET_TIPS_OK reloads both sections, and loadTips also stops the spinner.
            // SUBMIT_FAILED and UPLOAD_STARTED only re-read the pending registrations. SUBMIT_OK
            // starts a new fetch.
            if (action.equals("dk.evbefen.borgertip.GET_TIPS_OK")) {
                loadTips();
            } else if (action.equals("dk.evbefen.borgertip.GET_TIPS_FAILED")) {
                mSwipeRefreshLayout.setRefreshing(false);
                Utils.showToast(getActivity(), getString(R.string.error_update_tips));
            } else if (action.equals("dk.evbefen.borgertip.SUBMIT_FAILED") || action.equals("dk.evbefen.borgertip.UPLOAD_STARTED")) {
                final Observable<List<Registration>> observable = getRegistrationsObservable();
                observable.subscribe(new Consumer<List<Registration>>() {
                    @Override
                    public void accept(List<Registration> registrationElements) throws Exception {
                        tipsNotYetSynchronized.clear();
                        tipsNotYetSynchronized.addAll(registrationElements);
                        recyclerViewMergeAdapter.notifyDataSetChanged();
                    }
                });
            } else if (action.equals("dk.evbefen.borgertip.SUBMIT_OK")) {
                RefreshList();
            }
        }
    };

    public MyTipsFragment() {
    }

    /**
     * Both parameters are ignored, and the fragment gets an empty argument bundle.
     */
    public static MyTipsFragment newInstance(String param1, String param2) {
        MyTipsFragment fragment = new MyTipsFragment();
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
        // ButterKnife.bind fills the three @BindView fields, which the code below uses right away.
        View view = inflater.inflate(R.layout.fragment_my_tips, container, false);
        ButterKnife.bind(this, view);

        mListTips.setLayoutManager(new LinearLayoutManager(container.getContext()));
        tipsAdapter = new MyTipsAdapter(this);
        recyclerViewMergeAdapter = new RecyclerViewMergeAdapter();
        // The pending adapter is added first, so unsynchronized registrations appear above the
        // created tips.
        recyclerViewMergeAdapter.addAdapter(new SubmittingTipsAdapter(tipsNotYetSynchronized, this));
        recyclerViewMergeAdapter.addAdapter(tipsAdapter);
        mListTips.setAdapter(recyclerViewMergeAdapter);

        // The sync button is built in code inside the fab_sync frame, anchored bottom-right.
        mFabSync = new FloatingActionButton.Builder(getActivity(), ((FrameLayout) view.findViewById(R.id.fab_sync)))
                .withDrawable(getResources().getDrawable(R.drawable.ic_sync_white_24dp))
                .withButtonColor(getResources().getColor(R.color.accent))
                .withGravity(Gravity.BOTTOM | Gravity.RIGHT)
                .withMargins(0, 0, 16, 16)
                .create();
        mFabSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while a refresh is showing, so repeated taps do not queue
                // duplicate upload and fetch requests.
                if (!mSwipeRefreshLayout.isRefreshing()) {
                    tryUploadTips();
                    RefreshList();
                }
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                RefreshList();
            }
        });

        return view;
    }

    /**
     * Asks BorgertipService to upload. The outcome comes back as broadcasts, which reach mReceiver
     * only while it is registered.
     */
    private void tryUploadTips() {
        //Send request for synchronize upload
        Intent intent = new Intent(getActivity(), BorgertipService.class);
        intent.addCategory("dk.evbefen.borgertip.TRY_UPLOAD_OK");
        getActivity().startService(intent);
    }

    /**
     * The spinner is switched on here and switched off by loadTips (on completion or error) or by
     * a GET_TIPS_FAILED broadcast.
     */
    private void RefreshList() {
        mSwipeRefreshLayout.setRefreshing(true);

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("dk.evbefen.borgertip.GET_TIPS_OK");
        intentFilter.addAction("dk.evbefen.borgertip.GET_TIPS_FAILED");
        intentFilter.addAction("dk.evbefen.borgertip.SUBMIT_FAILED");
        intentFilter.addAction("dk.evbefen.borgertip.UPLOAD_STARTED");
        intentFilter.addAction("dk.evbefen.borgertip.SUBMIT_OK");

        // The receiver must be registered before the service is started, so no result broadcast is
        // missed.
        if (!mReceiverRegistered) {
            getActivity().registerReceiver(mReceiver, intentFilter);
            mReceiverRegistered = true;
        }

        Intent intent = new Intent(getActivity().getBaseContext(), BorgertipService.class);
        intent.addCategory("dk.evbefen.borgertip.GET_TIPS");
        getActivity().startService(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stored data is shown at once, and RefreshList then fetches from the service, which leads
        // to a second loadTips on GET_TIPS_OK.
        loadTips();
        RefreshList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes an open delete confirmation so it does not stay on screen after the fragment is
        // paused.
        if (null != deleteConfirmationDialog && deleteConfirmationDialog.isShowing()) {
            deleteConfirmationDialog.dismiss();
        }
        // Android throws when unregistering a receiver that is not registered, which happens if
        // RefreshList never ran. The exception is logged, and the flag is reset either way.
        try {
            getActivity().unregisterReceiver(mReceiver);
        } catch (Exception e) {
            Utils.log(e.toString());
        }
        mReceiverRegistered = false;
    }

    /**
     * Zips one fresh read of the created tips with one read of the pending registrations. zip
     * waits for a value from each source, combines them into DataToDisplay, and only then updates
     * the lists.
     */
    private void loadTips() {
        Observable<List<TipInfo>> tipsObservable = Observable.create(new ObservableOnSubscribe<List<TipInfo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<TipInfo>> emitter) throws Exception {
                List<TipInfo> items = new DataAccess().getTips();
                emitter.onNext(items);
                emitter.onComplete();
            }
        });

        Observable<DataToDisplay> dataObservable = Observable.zip(tipsObservable, getRegistrationsObservable(),
                new BiFunction<List<TipInfo>, List<Registration>, DataToDisplay>() {
                    @Override
                    public DataToDisplay apply(List<TipInfo> tipInfos, List<Registration> registrations) throws Exception {
                        // Tips with a null or empty Attributes string keep parsedAttributes unset.
                        for (TipInfo tip: tipInfos) {
                            if (!TextUtils.isEmpty(tip.Attributes)) {
                                tip.parsedAttributes = ObjectParser.parseAttributes(tip.Attributes);
                            }
                        }

                        return new DataToDisplay(tipInfos, registrations);

                    }
                });

        // onNext refills both shared lists, and onComplete updates the title, notifies the merge
        // adapter and stops the spinner. On error the failure is only logged and the spinner
        // stopped, so the lists and title keep their previous contents.
        dataObservable.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<DataToDisplay>() {
            @Override
            public void accept(DataToDisplay dataToDisplay) throws Exception {
                tipsNotYetSynchronized.clear();
                tipsNotYetSynchronized.addAll(dataToDisplay.awaitingTips);
                mItems.clear();
                mItems.addAll(dataToDisplay.createdTips);
                tipsAdapter.setCreatedTips(mItems);
                tipsAdapter.notifyDataSetChanged();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                CrashlyticsHelper.logE(throwable);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }, new Action() {
            @Override
            public void run() throws Exception {
                // Only created tips count here: with zero created tips the alternate title is
                // shown even when pending registrations are listed.
                if (mItems.size() == 0) {
                    mTitle.setText(R.string.my_tips_page_title_alt);
                } else {
                    mTitle.setText(R.string.my_tips_page_title);
                }
                recyclerViewMergeAdapter.notifyDataSetChanged();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Returns the one shared observable; each subscriber triggers its own database read.
     */
    private Observable<List<Registration>> getRegistrationsObservable() {
        return registrationObservable;
    }

    /**
     * Kept in mProgressDialog so mReceiver can dismiss it when a result arrives.
     */
    private void showProgressDialog(String title, String text) {
        mProgressDialog = ProgressDialog.show(getActivity(), title, text);
    }


    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The host activity must implement OnFragmentInteractionListener; otherwise attaching fails
     * with a ClassCastException naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreatedTipClicked(TipInfo tipInfo) {
        // The selected tip is passed through GlobalState.CurrentTipId; the intent itself carries
        // no extra.
        GlobalState.CurrentTipId = tipInfo.TipId;
        startActivity(new Intent(getActivity(), MyTipDetailActivity.class));
    }

    /**
     * Asks for confirmation before deleting a pending registration. On OK, the row with
     * registration.RId is deleted on a new thread. The observable only completes, so the onNext
     * consumer never runs, and completion reloads both sections on the main thread. On error the
     * failure is only logged and the list is not reloaded.
     */
    @Override
    public void onDeleteClicked(Registration registration) {
        deleteConfirmationDialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.delete_title)
                .setMessage(R.string.delete_text)
                        // Specifying a listener allows you to take an action before dismissing the dialog.
                        // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Continue with delete operation
                        Observable<Boolean> completed = Observable.create(new ObservableOnSubscribe<Boolean>() {
                            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                                new DataAccess().deleteRegistration(registration.RId);
                                emitter.onComplete();
                            }
                        });

                        completed
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Consumer<Boolean>() {
                                    @Override
                                    public void accept(Boolean aBoolean) throws Exception {

                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        CrashlyticsHelper.logE(throwable);
                                    }
                                }, new Action() {
                                    @Override
                                    public void run() throws Exception {
                                        loadTips();
                                    }
                                });

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                        dialog.dismiss();
                    }
                })
                .create();
        // Kept in deleteConfirmationDialog so onPause can close it.
        deleteConfirmationDialog.show();
    }

    @Override
    public void onRegistrationClicked(Registration registration) {
        Intent intentDetails = new Intent(getActivity(), RegistrationDetailsActivity.class);
        // The registration is identified to the details screen by its RId under the "rig" key.
        intentDetails.putExtra("rig", registration.RId);
        startActivity(intentDetails);
    }

    @Override
    public void onRefreshClicked(Registration registration) {
        // Requests an upload through the service without passing which registration was tapped.
        tryUploadTips();
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Pairs the two zipped results so a single main-thread callback can update both sections.
     */
    private static class DataToDisplay {
        public final List<TipInfo> createdTips;
        public final List<Registration> awaitingTips;

        public DataToDisplay(List<TipInfo> createdTips, List<Registration> awaitingTips) {
            this.createdTips = createdTips;
            this.awaitingTips = awaitingTips;
        }
    }
}
