package dk.evbefen.borgertip.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import dk.evbefen.borgertip.GlobalState;
import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.activity.FeatureActivity;

/**
 * The first tab: starts a new tip. The tip flow goes FeatureActivity, AttributeActivity and
 * (with the map) LocationActivity.
 */
public class DashboardFragment extends Fragment {

    private OnFragmentInteractionListener mListener;

    private Button mButtonNewTip;

    public DashboardFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_dashboard, container, false);

        mButtonNewTip = v.findViewById(R.id.button_new_tip);
        mButtonNewTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startNewTip();
            }
        });

        return v;
    }

    private void startNewTip() {
        // A submit leaves HasJustSubmitted set so that the screens of that tip close themselves;
        // a new tip starts with it cleared, or FeatureActivity would close at once.
        GlobalState.HasJustSubmitted = false;

        Intent intent = new Intent(getActivity(), FeatureActivity.class);
        startActivity(intent);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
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
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
