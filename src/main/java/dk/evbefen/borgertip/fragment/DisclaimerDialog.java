package dk.evbefen.borgertip.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import dk.evbefen.borgertip.DataAccess;
import dk.evbefen.borgertip.GlobalState;
import dk.evbefen.borgertip.R;

/**
 * Asks the user to accept how the profile information is used before it is saved the first time.
 * The answer is remembered: once accepted, isDisclaimerAccepted stays true.
 */
public class DisclaimerDialog extends DialogFragment {

    private static final String KEY_DISCLAIMER_ACCEPTED = "DISCLAIMER_ACCEPTED";

    /**
     * Called after the user has accepted (and the acceptance is saved).
     */
    public AcceptListener acceptListener;

    public DisclaimerDialog() {
    }

    public static boolean isDisclaimerAccepted() {
        return getPreferences().getBoolean(KEY_DISCLAIMER_ACCEPTED, false);
    }

    private static SharedPreferences getPreferences() {
        return GlobalState.getInstance().getSharedPreferences(DataAccess.DEFAULT_PREF_NAME, Context.MODE_PRIVATE);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.disclaimer_title)
                .setMessage(R.string.disclaimer_text)
                .setPositiveButton(R.string.disclaimer_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // saved before the listener runs, so that it sees the disclaimer accepted
                        getPreferences().edit().putBoolean(KEY_DISCLAIMER_ACCEPTED, true).commit();
                        if (acceptListener != null) {
                            acceptListener.onAccept();
                        }
                    }
                })
                .setNegativeButton(R.string.disclaimer_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    public interface AcceptListener {
        void onAccept();
    }
}
