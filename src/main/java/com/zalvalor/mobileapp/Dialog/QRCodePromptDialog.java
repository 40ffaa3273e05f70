/*
 * Shows scanned text from the fragment arguments in an alert and reports the user's choice to the
 * host activity through NoticeDialogListener, which onAttach binds before onCreateDialog runs.
 * Both button handlers pass the dialog itself, so a host showing several dialogs can tell which
 * one answered.
 */
package com.zalvalor.mobileapp.Dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zalvalor.mobileapp.R;

/**
 * Shows the scanned text passed in the "data" argument. Confirm hands the text to the host
 * activity, cancel reports a negative click.
 */
public class QRCodePromptDialog extends DialogFragment {
    public interface NoticeDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog, String message);
        public void onDialogNegativeClick(DialogFragment dialog);
        /**
         * Neither button calls onDialogInfoResponse, but a host still has to implement it.
         */
        public void onDialogInfoResponse(String info);
    }

    NoticeDialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (NoticeDialogListener) activity;
        }catch(ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The fragment must be created with an arguments Bundle; with none, getArguments() returns
        // null and this line throws. The final copy is the text the confirm handler sends back.
        final String data = getArguments().getString("data");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.qr_prompt_title)
                .setMessage(data)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogPositiveClick(QRCodePromptDialog.this, data);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogNegativeClick(QRCodePromptDialog.this);
                    }
                });
        return builder.create();
    }
}
