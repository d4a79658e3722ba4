package dk.evbefen.borgertip.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import dk.evbefen.borgertip.GlobalState;
import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.activity.FeatureActivity;

/**
 * The first tab: starts a new tip. The tip flow goes FeatureActivity, AttributeActivity and
 * (with the map) LocationActivity.
 */
public class DashboardFragment extends Fragment {

    public DashboardFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dashboard, container, false);
        v.findViewById(R.id.button_new_tip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A submit leaves HasJustSubmitted set so that the screens of that tip close
                // themselves; a new tip starts with it cleared, or FeatureActivity would close at once.
                GlobalState.HasJustSubmitted = false;
                startActivity(new Intent(getActivity(), FeatureActivity.class));
            }
        });
        return v;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
