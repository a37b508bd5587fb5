/*
 * A confirmation dialog fragment that shows a message from its arguments and reports which button
 * was pressed to a listener held in a public field.
 */
package com.galtarel.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ginocapasso.galtarel.R;

/**
 * Asks to confirm the "message" argument; the answer goes to onDialogClickListener.
 */
public class ConfirmActionDialog extends DialogFragment {

    /**
     * Set by the caller after construction; as a plain field it is not part of the fragment's
     * saved state.
     */
    public OnDialogClickListener onDialogClickListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The text comes from the arguments bundle under "message", so the caller sets the
        // arguments before showing the dialog.
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDialogClickListener.onYes();
                    }
                })
                .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDialogClickListener.onNo();
                    }
                })
                .create();
    }

    public interface OnDialogClickListener {
        public void onYes();
        public void onNo();
    }
}
