/*
 * A DialogFragment whose host activity must implement NoticeDialogListener. onAttach casts the
 * activity and keeps it before onCreateDialog builds the alert, so the confirm click can call back
 * into the host with no arguments.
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
 * Asks whether to reset a forgotten gesture. Confirm tells the host activity, which does the
 * reset; cancel only closes the dialog.
 */
public class ForgetGestureDialog extends DialogFragment {
    public interface NoticeDialogListener {
        public void onDialogPositiveClick();
    }

    NoticeDialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here, at attach time, with a
            // message naming the activity, instead of failing later on a click.
            mListener = (NoticeDialogListener) activity;
        }catch(ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.forget_gesture_title)
                .setMessage(R.string.forget_gesture_message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogPositiveClick();
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        return builder.create();
    }
}
