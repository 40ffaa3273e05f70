/*
 * Shows a bottom menu of actions for one account: its name, a switch button, a delete button and
 * cancel. The caller passes name, master and index in the arguments. The host activity must
 * implement NoticeDialogListener, which onAttach checks. When switch or delete is tapped, the host
 * gets the index back and the dialog closes. The verify button is always hidden, and the switch
 * button is hidden for the master account.
 */
package com.zalvalor.mobileapp.Dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zalvalor.mobileapp.R;

public class AccountManageDialog extends DialogFragment {
    public interface NoticeDialogListener {
        void onSwitchClick(int position);
        void onDeleteClick(int position);
    }

    NoticeDialogListener mListener;
    /**
     * Index of the account in the caller's list, read from the index argument and passed back
     * unchanged in both callbacks.
     */
    int position;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (NoticeDialogListener) activity;
        }catch(ClassCastException e) {
            // Rethrown with the activity named, so a host without the interface fails as soon as
            // the dialog attaches, not on the first click.
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog d = new Dialog(getActivity(), R.style.account_manage_dialog);
        d.setContentView(R.layout.dialog_account_manager);
        // The arguments must be set before the dialog is shown. Missing keys give null, false and
        // 0.
        String name = getArguments().getString("name");
        boolean master = getArguments().getBoolean("master");
        position = getArguments().getInt("index");

        TextView name_view = (TextView)d.findViewById(R.id.menu_nick);
        name_view.setText(name);

        // Each button is checked for null, so a layout without one of them still builds.
        Button verify_button = (Button)d.findViewById(R.id.menu_action_doverify);
        if(verify_button != null) {
            verify_button.setVisibility(View.GONE);
        }

        Button switch_button = (Button)d.findViewById(R.id.menu_action_switch);
        if(switch_button != null) {
            // The button is hidden, not removed. Its listener is still attached below, but a gone
            // view cannot be clicked.
            if(master) {
                switch_button.setVisibility(View.GONE);
            }
            switch_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onSwitchClick(position);
                    // The listener runs before dismiss, so the dialog is still showing while it
                    // handles the click.
                    getDialog().dismiss();
                }
            });
        }

        Button delete_button = (Button)d.findViewById(R.id.menu_action_delete);
        if(delete_button != null) {
            delete_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onDeleteClick(position);
                    getDialog().dismiss();
                }
            });
        }

        Button cancel_button = (Button)d.findViewById(R.id.menu_action_cancel);
        if(cancel_button != null) {
            cancel_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().dismiss();
                }
            });
        }

        Window window = d.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Width is changed on the window's own attribute object before setGravity, which pushes
        // the attributes to the window. The menu then spans the screen at the bottom.
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        window.setGravity(Gravity.BOTTOM);
        return d;
    }
}
