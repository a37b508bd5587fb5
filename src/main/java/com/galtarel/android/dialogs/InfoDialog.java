/*
 * Builds a plain alert from the fragment's arguments; the OK button has no listener, so pressing
 * it only dismisses the dialog.
 */
package com.galtarel.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ginocapasso.galtarel.R;

/**
 * Shows the "message" argument with an OK button that closes it.
 */
public class InfoDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(R.string.dialog_ok, null)
                .create();
    }
}
