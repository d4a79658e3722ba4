/*
 * Lets the user edit and submit a profile (name, street, house number, postcode, city, phone,
 * email and a code). The fields are filled once from DataAccess.getUser() when the fragment first
 * resumes. Tapping the save button validates the fields; if they pass, it starts BorgertipService
 * with the UPDATE_PROFILE category and the values as extras, and otherwise shows the first error.
 * The outcome arrives as one of three broadcast actions, handled by mReceiver only between
 * onResume and onPause; it closes the progress dialog and opens an alert chosen by a numeric id
 * through makeDialog. mProgress and mCurrentDialog are saved in onSaveInstanceState and replayed
 * in onCreateView, so a recreated fragment shows the same dialogs again.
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
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import dk.evbefen.borgertip.BorgertipService;
import dk.evbefen.borgertip.DataAccess;
import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.Utils;
import dk.evbefen.borgertip.activity.MainActivity;
import dk.evbefen.borgertip.object.UserInfo;
import dk.evbefen.borgertip.ui.FloatingActionButton;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ProfileFvstFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ProfileFvstFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ProfileFvstFragment extends Fragment {

    /**
     * True from showProgressDialog until the progress dialog is dismissed after validation fails
     * or any broadcast arrives; saved under "PROGRESS" so a recreated view shows the dialog again.
     */
    private boolean mProgress = false;
    /**
     * Id of the alert opened through makeDialog, or -1 when none is open; the OK button resets it,
     * and it is saved under "DIALOG" so the alert can be rebuilt after recreation.
     */
    private int mCurrentDialog = -1;
    /**
     * Makes onResume copy stored user data into the fields only once, so text the user typed is
     * not overwritten on later resumes.
     */
    private boolean mFieldsFilled = false;

    private ProgressDialog mProgressDialog;
    private EditText mEditFirstName;
    private EditText mEditLastName;
    private EditText mEditStreetName;
    private EditText mEditHouseNo;
    private EditText mEditPostcode;
    private EditText mEditCity;
    private EditText mEditPhone;
    private EditText mEditEmail;
    private EditText mEditCode;

    private FloatingActionButton mFabSave;

    /**
     * Created in onCreateView and first read in onResume, which the fragment lifecycle always runs
     * after the view exists.
     */
    private DataAccess mDataAccess;

    private OnFragmentInteractionListener mListener;

    public ProfileFvstFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ProfileFvstFragment.
     */
    public static ProfileFvstFragment newInstance(String param1, String param2) {
        // Both parameters are ignored and the arguments bundle stays empty.
        ProfileFvstFragment fragment = new ProfileFvstFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    /**
     * Maps an id to a message: 0 is success with its own header, 1 is a save error, 2 is a code
     * error, and 3 to 10 are field errors that also move focus to that field. Any other id keeps
     * the error header with an empty text. The id is stored first so onSaveInstanceState can
     * persist the open alert.
     */
    private void makeDialog(int id) {
        mCurrentDialog = id;
        String header = getString(R.string.error);
        String text = "";
        switch (id) {
            case 0:
                header = getString(R.string.update_ok);
                text = getString(R.string.update_text);
                break;
            case 1:
                text = getString(R.string.error_text_save);
                break;
            case 2:
                text = getString(R.string.error_text_code);
                break;
            case 3:
                text = getString(R.string.error_text_firstname);
                mEditFirstName.requestFocus();
                break;
            case 4:
                text = getString(R.string.error_text_lastname);
                mEditLastName.requestFocus();
                break;
            case 5:
                text = getString(R.string.error_text_street);
                mEditStreetName.requestFocus();
                break;
            case 6:
                text = getString(R.string.error_text_housenumber);
                mEditHouseNo.requestFocus();
                break;
            case 7:
                text = getString(R.string.error_text_zipcode);
                mEditPostcode.requestFocus();
                break;
            case 8:
                text = getString(R.string.error_text_city);
                mEditCity.requestFocus();
                break;
            case 9:
                text = getString(R.string.error_text_phone);
                mEditPhone.requestFocus();
                break;
            case 10:
                text = getString(R.string.error_text_email);
                mEditEmail.requestFocus();
                break;
        }
        createAndShowDialog(id, header, text);
    }

    /**
     * The alert cannot be cancelled, so only OK closes it and clears mCurrentDialog. For id 0 the
     * host is cast to MainActivity and switched to the "dashboard" fragment.
     */
    private void createAndShowDialog(final int id, String title, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mCurrentDialog = -1;
                dialog.dismiss();
                if (id == 0) {
                    ((MainActivity) getActivity()).showFragment("dashboard");
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Only the two dialog flags are saved; field text is left to the EditText views' own state.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("PROGRESS", mProgress);
        outState.putInt("DIALOG", mCurrentDialog);
    }

    // broadcast receiver
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Any broadcast ends the wait; an exception from dismiss is only logged, so the
            // matching alert is still shown.
            if (mProgressDialog != null) {
                mProgress = false;
                try {
                    mProgressDialog.dismiss();
                } catch (Exception e) {
                    Utils.log("dialog " + e.toString());
                }
            }
            if (intent.getAction().equals("dk.evbefen.borgertip.UPDATE_PROFILE_OK")) {
                // On success the soft keyboard is hidden from the focused view before the success
                // alert opens.
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                makeDialog(0);
            }
            else if (intent.getAction().equals("dk.evbefen.borgertip.UPDATE_PROFILE_FAILED")) {
                // A non-empty "uploadFailedText" extra replaces the default save-error text. This
                // path calls createAndShowDialog directly and leaves mCurrentDialog unchanged, so
                // this alert is not saved for recreation.
                String message = intent.getStringExtra("uploadFailedText");
                if (TextUtils.isEmpty(message)) {
                    makeDialog(1);
                }
                else {
                    createAndShowDialog(1, getString(R.string.error), message);
                }
            }
            else if (intent.getAction().equals("dk.evbefen.borgertip.UPDATE_PROFILE_CODE_FAILED")) {
                makeDialog(2);
            }
        }
    };

    /**
     * Registering here and unregistering in onPause means result broadcasts are handled only while
     * the fragment is resumed.
     */
    @Override public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("dk.evbefen.borgertip.UPDATE_PROFILE_OK");
        filter.addAction("dk.evbefen.borgertip.UPDATE_PROFILE_FAILED");
        filter.addAction("dk.evbefen.borgertip.UPDATE_PROFILE_CODE_FAILED");
        getActivity().registerReceiver(mReceiver, filter);
        // Later resumes and restored instances skip the prefill; a null from getUser also leaves
        // the fields as laid out.
        if (mFieldsFilled) return;
        mFieldsFilled = true;

        UserInfo info = mDataAccess.getUser();
        if (info != null) {
            mEditFirstName.setText(info.FirstName);
            mEditLastName.setText(info.LastName);
            mEditStreetName.setText(info.StreetName);
            mEditHouseNo.setText(info.HouseNo);
            mEditPostcode.setText(info.Postcode);
            mEditCity.setText(info.City);
            mEditEmail.setText(info.Email);
            mEditPhone.setText(info.Phone);
            mEditCode.setText(info.Code);
        }
    }

    /**
     * Any exception from unregisterReceiver is logged instead of thrown.
     */
    @Override public void onPause() {
        super.onPause();
        try {
            getActivity().unregisterReceiver(mReceiver);
        } catch (Exception e) {
            Utils.log(e.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_profile_fvst, container, false);

        if (getString(R.string.show_code) != null) {
            Boolean.parseBoolean(getString(R.string.show_code));
        }

        // Views are bound before saved dialogs are restored, because makeDialog calls requestFocus
        // on these fields.
        mEditFirstName = v.findViewById(R.id.edit_first_name);
        mEditLastName = v.findViewById(R.id.edit_last_name);
        mEditStreetName = v.findViewById(R.id.edit_street_name);
        mEditHouseNo = v.findViewById(R.id.edit_house_no);
        mEditPostcode = v.findViewById(R.id.edit_district);
        mEditCity = v.findViewById(R.id.edit_city);
        mEditPhone = v.findViewById(R.id.edit_phone);
        mEditEmail = v.findViewById(R.id.edit_email);
        mEditCode = v.findViewById(R.id.edit_code);

        // restore dialogs only once the fields they focus exist
        if (savedInstanceState != null) {
            // Restored fields keep their saved text, so the onResume prefill is skipped.
            mFieldsFilled = true;
            mProgress = savedInstanceState.getBoolean("PROGRESS");
            mCurrentDialog = savedInstanceState.getInt("DIALOG");
            if (mProgress) {
                // Rebuilds the waiting dialog, which stays open until a result broadcast arrives.
                showProgressDialog(getString(R.string.wait), getString(R.string.save));
            }
            if (mCurrentDialog > -1) {
                makeDialog(mCurrentDialog);
            }
        }

        // Save button placed in the fab_save frame, bottom-right with a margin of 16 on the right
        // and bottom.
        mFabSave = new FloatingActionButton.Builder(getActivity(), (FrameLayout) v.findViewById(R.id.fab_save))
                .withDrawable(getResources().getDrawable(R.drawable.ic_save_white_24dp))
                .withButtonColor(getResources().getColor(R.color.accent))
                .withGravity(Gravity.BOTTOM|Gravity.RIGHT)
                .withMargins(0, 0, 16, 16)
                .create();

        mDataAccess = new DataAccess();

        mFabSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog opens before validation and is closed again in the error
                // branch below.
                showProgressDialog(getString(R.string.wait), getString(R.string.save));
                String firstname = mEditFirstName.getText().toString().trim();
                String lastname = mEditLastName.getText().toString().trim();
                String streetname = mEditStreetName.getText().toString().trim();
                String houseno = mEditHouseNo.getText().toString().trim();
                String postcode = mEditPostcode.getText().toString().trim();
                String city = mEditCity.getText().toString().trim();
                String phone = mEditPhone.getText().toString().trim();
                String email = mEditEmail.getText().toString().trim();
                // Error ids are collected in field order and only the first is shown. For example,
                // an empty last name plus an invalid email gives [4, 10], so alert 4 opens with
                // focus on the last-name field.
                ArrayList<Integer> codes = new ArrayList<>();
                if (firstname.equals("")) {
                    codes.add(3);
                }
                if (lastname.equals("")) {
                    codes.add(4);
                }
                if (streetname.equals("")) {
                    codes.add(5);
                }
                if (houseno.equals("")) {
                    codes.add(6);
                }
                // Postcode and phone must be exactly the length given by the post_number_length
                // and phone_number_length integer string resources after trimming; a 3-character
                // postcode fails when that length is 4.
                if (postcode.length() != Integer.parseInt(getString(R.string.post_number_length))) {
                    codes.add(7);
                }
                if (city.equals("")) {
                    codes.add(8);
                }
                if (phone.length() != Integer.parseInt(getString(R.string.phone_number_length))) {
                    codes.add(9);
                }
                // The whole trimmed string must match Android's email pattern, so an empty email
                // fails.
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    codes.add(10);
                }
                if (codes.size() == 0) {
                    // The code field is not validated and is sent as typed after trimming,
                    // possibly empty. The progress dialog stays open until mReceiver gets a
                    // result.
                    Intent intent = new Intent(getActivity().getBaseContext(), BorgertipService.class);
                    intent.addCategory("dk.evbefen.borgertip.UPDATE_PROFILE");
                    intent.putExtra("FIRSTNAME", firstname);
                    intent.putExtra("LASTNAME", lastname);
                    intent.putExtra("STREETNAME", streetname);
                    intent.putExtra("HOUSENO", houseno);
                    intent.putExtra("ZIP", postcode);
                    intent.putExtra("CITY", city);
                    intent.putExtra("PHONE", phone);
                    intent.putExtra("EMAIL", email);
                    intent.putExtra("CODE", mEditCode.getText().toString().trim());
                    getActivity().startService(intent);
                }
                else {
                    // Clears the flag before dismissing, so a save during this moment does not
                    // restore a progress dialog that is already gone.
                    mProgress = false;
                    mProgressDialog.dismiss();
                    makeDialog(codes.get(0));
                }
            }
        });

        return v;
    }

    /**
     * Passes the Uri to the host only while it is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement OnFragmentInteractionListener; otherwise attaching
        // throws a ClassCastException naming the activity.
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so onButtonPressed does nothing after detach.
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

    /**
     * Sets the flag and keeps the dialog so the receiver or a failed validation can dismiss it.
     */
    private void showProgressDialog(String title, String message) {
        mProgress = true;
        mProgressDialog = ProgressDialog.show(getActivity(), title, message);
    }
}
