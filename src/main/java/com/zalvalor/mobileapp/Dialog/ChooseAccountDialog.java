/*
 * Lets the user pick one stored account of a platform in a single-choice AlertDialog, fed directly
 * from a PersonDAO cursor. onCreateDialog reads platform_id from the arguments, queries the
 * accounts and preselects the first row. Each tap moves the cursor and records that row's user_id.
 * Confirm gives the chosen id as a string to the host's QRCodePromptDialog.NoticeDialogListener,
 * cancel reports a negative click, and an empty query is reported through onDialogInfoResponse.
 * The cursor feeds the list while it shows and is closed in onDestroy.
 */
package com.zalvalor.mobileapp.Dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;

import com.zalvalor.mobileapp.R;
import com.zalvalor.mobileapp.sqlite.PersonDAO;

public class ChooseAccountDialog extends DialogFragment {
    QRCodePromptDialog.NoticeDialogListener mListener;
    private PersonDAO m_person_dao;
    private Cursor m_all_user_info;
    /**
     * Stays -1 until a row is read. With no accounts it remains -1, so confirm sends "-1".
     */
    private long m_selected_user_id = -1;
    private int m_platform_id = -1;

    public ChooseAccountDialog() {
    }

    // The platform goes in the arguments too, so the framework can make the dialog again.
    public ChooseAccountDialog(int platform_id) {
        m_platform_id = platform_id;
        Bundle args = new Bundle();
        args.putInt("platform_id", platform_id);
        setArguments(args);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (QRCodePromptDialog.NoticeDialogListener) activity;
        }catch(ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        m_person_dao = new PersonDAO(this.getActivity());
        // Read again from the arguments, with -1 when the key is absent.
        m_platform_id = getArguments().getInt("platform_id", -1);
        m_all_user_info = m_person_dao.queryUserByPlatform(m_platform_id);
        if(m_all_user_info.getCount() == 0) {
            // The dialog is still built and returned after this notice, with an empty list.
            mListener.onDialogInfoResponse(this.getActivity().getString(R.string.please_sign_account));
        }
        // This matches the checked item 0 passed to setSingleChoiceItems below, so confirming
        // without a tap picks the first account.
        if(m_all_user_info.moveToPosition(0))
        {
            m_selected_user_id = m_all_user_info.getLong(m_all_user_info.getColumnIndex("user_id"));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.please_choose_account_to_login)
                .setSingleChoiceItems(m_all_user_info, 0, "name", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped position. For example, tapping the third name moves
                        // the cursor to row 2 and stores that row's user_id.
                        if(m_all_user_info.moveToPosition(which))
                        {
                            m_selected_user_id = m_all_user_info.getLong(m_all_user_info.getColumnIndex("user_id"));
                        }
                    }
                })
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog is dismissed first, then the listener gets the id as text.
                        dialog.dismiss();
                        mListener.onDialogPositiveClick(ChooseAccountDialog.this, String.valueOf(m_selected_user_id));
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogNegativeClick(ChooseAccountDialog.this);
                    }
                });
        return builder.create();
    }

    @Override
    public void onDestroy() {
        // Null if onCreateDialog never ran, since that is where the cursor is opened.
        if(m_all_user_info != null) {
            m_all_user_info.close();
        }
        super.onDestroy();
    }
}
