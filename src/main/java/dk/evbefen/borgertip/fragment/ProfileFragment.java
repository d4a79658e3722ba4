/*
 * Shows an editable user profile (first and last name, phone, email, code) and two preferences.
 * The fields are filled once from DataAccess, and edits are handed to BorgertipService. Pressing
 * save checks the disclaimer, shows a progress dialog, stores the preferences, validates email and
 * phone, and then starts the service. The service's outcome comes back as broadcasts, which
 * mReceiver handles while the fragment is resumed: it closes the progress dialog and shows a
 * result dialog. mProgress and mCurrentDialog record which dialogs are open and go into the saved
 * state, so onCreateView can reopen them after the fragment is recreated.
 */
package dk.evbefen.borgertip.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import dk.evbefen.borgertip.BorgertipService;
import dk.evbefen.borgertip.DataAccess;
import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.Utils;
import dk.evbefen.borgertip.activity.MainActivity;
import dk.evbefen.borgertip.object.UserInfo;
import dk.evbefen.borgertip.ui.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

/**
 * User profile information
 */
public class ProfileFragment extends Fragment {
    /**
     * Set from the host activity in onAttach and cleared in onDetach, so it is null outside
     * attachment; onButtonPressed checks for that.
     */
    private OnFragmentInteractionListener mListener;

    private EditText mEditFirstName;
    private EditText mEditLastName;
    private EditText mEditPhone;
    private EditText mEditEmail;
    private CheckBox mCheckHelp;
    private EditText mEditCode;
    private CheckBox isMapEnabledCheckbox;
    /**
     * Holds the code field; hidden when the app config's isMedarbejderKode flag is false.
     */
    private LinearLayout mContainerCode;

    private FloatingActionButton mFabSave;

    private DataAccess mDataAccess;

    /**
     * Replaced on each showProgressDialog call and kept after dismissal, so the receiver's null
     * check only tells whether a progress dialog has ever been shown.
     */
    private ProgressDialog mProgressDialog;
    /**
     * True from showProgressDialog until the receiver or a validation fault dismisses the dialog;
     * saved as "PROGRESS".
     */
    private boolean mProgress = false;
    /**
     * Id of the result dialog on screen (0 to 4), or -1 for none. Only makeDialog sets it, the OK
     * button resets it, and it is saved as "DIALOG".
     */
    private int mCurrentDialog = -1;
    /**
     * Stops onResume from refilling the fields on later resumes. It is also set when state is
     * restored, so text restored into the views is not overwritten by stored values.
     */
    private boolean mFieldsFilled = false;

    /**
     * Receives the three profile-update actions registered in onResume.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Any of the three results ends the save, so the progress dialog is dismissed first; a
            // failing dismiss is only logged.
            if (mProgressDialog != null) {
                mProgress = false;
                try {
                    mProgressDialog.dismiss();
                } catch (Exception e) {
                    Utils.log("dialog " + e.toString());
                }

            }

            // On success the soft keyboard is hidden before dialog 0, whose OK button moves to the
            // dashboard.
            if (intent.getAction().equals("dk.evbefen.borgertip.UPDATE_PROFILE_OK")) {
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                makeDialog(0);
            } else if (intent.getAction().equals("dk.evbefen.borgertip.UPDATE_PROFILE_FAILED")) {

                // A non-empty "uploadFailedText" extra is shown under the error title in place of
                // the generic save-error text.
                String s = intent.getStringExtra("uploadFailedText");
                if (TextUtils.isEmpty(s)) {
                    makeDialog(1);
                } else {
                    createAndShowDialog(1, getString(R.string.error), s);
                }

            } else if (intent.getAction().equals("dk.evbefen.borgertip.UPDATE_PROFILE_CODE_FAILED")) {
                makeDialog(2);
            }
        }
    };

    /**
     * Both parameters are ignored; the fragment gets an empty argument bundle.
     */
    public static ProfileFragment newInstance(String param1, String param2) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ProfileFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
    }

    /**
     * Maps an id to a title and body: 0 success, 1 save error, 2 code error, 3 email fault, 4
     * phone fault. The fault ids match those collected in the save handler. Any other id gives an
     * empty title and body.
     */
    private void makeDialog(int id) {
        mCurrentDialog = id;
        String title = "";
        String body = "";
        if (id == 0) {        // OK
            title = getString(R.string.update_ok);
            body = getString(R.string.update_text);
        } else if (id == 1) {        // fejl
            title = getString(R.string.error);
            body = getString(R.string.error_text_save);
        } else if (id == 2) {    // code
            title = getString(R.string.error);
            body = getString(R.string.error_text_code);
        } else if (id == 3) {    // email
            title = getString(R.string.error);
            body = getString(R.string.error_text_email);
        } else if (id == 4) {      // phone
            title = getString(R.string.error);
            body = getString(R.string.error_text_phone);
        }

        createAndShowDialog(id, title, body);
    }

    /**
     * @param id    - command id
     * @param title - title
     * @param body  - message body
     */
    private void createAndShowDialog(final int id, String title, String body) {
        // Not cancelable, so only the OK button closes it and resets mCurrentDialog; for id 0 that
        // button also switches MainActivity to the dashboard.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(title);
        dialog.setMessage(body);
        dialog.setCancelable(false);
        dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                mCurrentDialog = -1;
                dialogInterface.dismiss();
                if (id == 0) {        // OK
                    ((MainActivity) getActivity()).showFragment("dashboard");
                }
            }
        });
        dialog.create().show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView to reopen the progress or result dialog.
        outState.putBoolean("PROGRESS", mProgress);
        outState.putInt("DIALOG", mCurrentDialog);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Registered on each resume and unregistered in onPause, so results that arrive while
        // paused are not received here.
        IntentFilter filter = new IntentFilter();
        filter.addAction("dk.evbefen.borgertip.UPDATE_PROFILE_OK");
        filter.addAction("dk.evbefen.borgertip.UPDATE_PROFILE_FAILED");
        filter.addAction("dk.evbefen.borgertip.UPDATE_PROFILE_CODE_FAILED");
        getActivity().registerReceiver(mReceiver, filter);
        // The early return comes after registration, so the receiver is still registered on every
        // resume while the fields are filled only once.
        if (mFieldsFilled) return;
        mFieldsFilled = true;

        mCheckHelp.setChecked(mDataAccess.getShowHelpPopups());
        isMapEnabledCheckbox.setChecked(mDataAccess.getIsMapEnabled());

        // With no stored user, the text fields keep their inflated contents.
        UserInfo user = mDataAccess.getUser();
        if (user != null) {
            mEditCode.setText(user.Code);
            mEditEmail.setText(user.Email);
            mEditFirstName.setText(user.FirstName);
            mEditLastName.setText(user.LastName);
            mEditPhone.setText(user.Phone);
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Wrapped because unregisterReceiver throws if the receiver is not registered.
            getActivity().unregisterReceiver(mReceiver);
        } catch (Exception e) {
            Utils.log(e.toString());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        // A restored state means the views restore their own text. Only the dialogs need
        // reopening, and a reopened progress dialog stays up until a result broadcast arrives.
        if (savedInstanceState != null) {
            mFieldsFilled = true;
            mProgress = savedInstanceState.getBoolean("PROGRESS");
            mCurrentDialog = savedInstanceState.getInt("DIALOG");

            if (mProgress) {
                showProgressDialog(getString(R.string.wait), getString(R.string.save));
            }
            if (mCurrentDialog > -1) {
                makeDialog(mCurrentDialog);
            }
        }

        DataAccess dataAccess = new DataAccess();
        // This config flag decides whether the code row is visible further down.
        boolean medarbejderkode = dataAccess.getAppConfig().getGetAppConfigResult().isMedarbejderKode();

        mEditFirstName = (EditText) rootView.findViewById(R.id.edit_first_name);
        mEditLastName = (EditText) rootView.findViewById(R.id.edit_last_name);
        mEditPhone = (EditText) rootView.findViewById(R.id.edit_phone);
        mEditEmail = (EditText) rootView.findViewById(R.id.edit_email);
        mCheckHelp = (CheckBox) rootView.findViewById(R.id.check_help);
        mEditCode = (EditText) rootView.findViewById(R.id.edit_code);
        isMapEnabledCheckbox = (CheckBox) rootView.findViewById(R.id.check_map_available);

        // With false nothing is appended, so these hints stay as laid out.
        appendStarIfFieldRequired(false, mEditFirstName);
        appendStarIfFieldRequired(false, mEditLastName);
        appendStarIfFieldRequired(false, mEditPhone);
        appendStarIfFieldRequired(false, mEditEmail);

        mContainerCode = (LinearLayout) rootView.findViewById(R.id.container_code);

        // Builds the save button inside the fab_save frame, at the bottom right with a 16 margin
        // on the right and bottom.
        mFabSave = new FloatingActionButton.Builder(getActivity(), (FrameLayout) rootView.findViewById(R.id.fab_save))
                .withDrawable(getResources().getDrawable(R.drawable.ic_save_white_24dp))
                .withButtonColor(getResources().getColor(R.color.accent))
                .withGravity(Gravity.BOTTOM | Gravity.RIGHT)
                .withMargins(0, 0, 16, 16)
                .create();

        mDataAccess = new DataAccess();

        if (!medarbejderkode) {
            mContainerCode.setVisibility(View.GONE);
        }

        mFabSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final FragmentManager fm = getFragmentManager();
                // Without an accepted disclaimer, the dialog is shown and the save stops.
                // Accepting calls performClick, which runs this handler again and passes once
                // isDisclaimerAccepted returns true. With no FragmentManager the check is skipped
                // and the save goes ahead.
                if (!DisclaimerDialog.isDisclaimerAccepted() && fm != null) {
                    DisclaimerDialog disclaimerDialog = new DisclaimerDialog();
                    disclaimerDialog.acceptListener = new DisclaimerDialog.AcceptListener() {
                        @Override
                        public void onAccept() {
                            mFabSave.performClick();
                        }
                    };
                    disclaimerDialog.show(fm, "DisclaimerDialog");
                    return;
                }
                // The progress dialog opens before validation. The two preferences are stored
                // locally even if validation then fails.
                showProgressDialog(getString(R.string.wait), getString(R.string.save));

                boolean help = mCheckHelp.isChecked();
                mDataAccess.setShowHelpPopups(help);
                mDataAccess.setIsMapEnabled(isMapEnabledCheckbox.isChecked());

                String firstName = mEditFirstName.getText().toString().trim();
                String lastName = mEditLastName.getText().toString().trim();
                String phone = mEditPhone.getText().toString().trim();
                String email = mEditEmail.getText().toString().trim();
                String code = mEditCode.getText().toString().trim();

                // Collects makeDialog ids for invalid fields. Empty email and phone are allowed,
                // and only the first fault is shown.
                List<Integer> faults = new ArrayList<>();

                if (!email.equals("") && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    faults.add(3);
                }

                // Only the length is checked against the integer in phone_number_length. For
                // example, with "8" there, "1234567" adds fault 4, while any eight characters
                // pass.
                if (!phone.equals("") && phone.length() != Integer.parseInt(getString(R.string.phone_number_length))) {
                    faults.add(4);
                }

                if (faults.size() == 0) {
                    // Trimmed values go to the service under the UPDATE_PROFILE category; the
                    // outcome returns through mReceiver.
                    Intent service = new Intent(getActivity().getBaseContext(), BorgertipService.class);
                    service.addCategory("dk.evbefen.borgertip.UPDATE_PROFILE");
                    service.putExtra("FIRSTNAME", firstName);
                    service.putExtra("LASTNAME", lastName);
                    service.putExtra("PHONE", phone);
                    service.putExtra("EMAIL", email);
                    service.putExtra("CODE", code);

                    getActivity().startService(service);
                } else {
                    // No service call is made, so the progress dialog is closed here. With a bad
                    // email and a bad phone, faults is [3, 4] and only the email dialog appears.
                    mProgress = false;
                    mProgressDialog.dismiss();
                    makeDialog(faults.get(0));
                }
            }
        });
        return rootView;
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
            // The host activity must implement the listener; otherwise attaching fails with a
            // descriptive ClassCastException.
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
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Marks a required field by adding " *" to its current hint.
     */
    private void appendStarIfFieldRequired(boolean required, EditText editText) {
        if (required) {
            editText.setHint(editText.getHint() + " *");
        }
    }

    private void showProgressDialog(String title, String body) {
        mProgress = true;
        // Sets mProgress before showing, so a state save right after records the open dialog.
        mProgressDialog = ProgressDialog.show(getActivity(), title, body);
    }

}
