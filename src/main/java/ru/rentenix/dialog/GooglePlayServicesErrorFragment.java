/*
 * Shows the Google Play services error dialog for the result code passed in the arguments, or the
 * base empty dialog when none is given.
 */
package ru.rentenix.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.google.android.gms.common.GooglePlayServicesUtil;

public class GooglePlayServicesErrorFragment extends DialogFragment {

    public static final String ERROR_CODE_RESULT = "errorCode";
    /**
     * Request code handed to the error dialog, so the resolution activity's result comes back to
     * the host's onActivityResult with this code.
     */
    public static final int PLAY_SSERVICE_REQUEST_CODE = 123;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without an errorCode argument, it falls back to DialogFragment's default dialog.
        if (getArguments() != null && getArguments().containsKey(ERROR_CODE_RESULT)) {
            int resultCode = getArguments().getInt(ERROR_CODE_RESULT);
            return GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(), PLAY_SSERVICE_REQUEST_CODE);
        }
        return super.onCreateDialog(savedInstanceState);
    }
}
