/*
 * Shows a bottom menu with three platform buttons and a cancel button, and reports the chosen
 * platform to the host activity. onAttach requires the activity to implement
 * ChoosePlatformListener. onCreateDialog inflates the layout, keeps the buttons and makes this
 * fragment their click listener. onClick maps the tapped button to one of the GlobalConfig
 * platform ids, calls the listener, then dismisses in every case, so cancel only closes the menu.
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

import com.zalvalor.common.global.GlobalConfig;
import com.zalvalor.mobileapp.R;

public class ChoosePlatformDialog extends DialogFragment implements View.OnClickListener {
    public interface ChoosePlatformListener {
        public void onChoosePlatform(int platform_id);
    }

    private ChoosePlatformListener m_listener;
    private int position;
    private Button m_11_button;
    private Button m_qf_button;
    private Button m_22_button;
    private Button m_cancel_button;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            m_listener = (ChoosePlatformListener) activity;
        }catch(ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog d = new Dialog(getActivity(), R.style.account_manage_dialog);
        d.setContentView(R.layout.dialog_choose_platform);

        // The buttons are used without null checks, so the layout must contain all four ids.
        m_11_button = (Button)d.findViewById(R.id.platform_11_button);
        m_qf_button = (Button)d.findViewById(R.id.platform_qf_button);
        m_22_button = (Button)d.findViewById(R.id.platform_22_button);
        m_cancel_button = (Button)d.findViewById(R.id.menu_action_cancel);

        m_11_button.setOnClickListener(this);
        m_qf_button.setOnClickListener(this);
        m_22_button.setOnClickListener(this);
        m_cancel_button.setOnClickListener(this);

        Window window = d.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // setGravity pushes the width change made on the window's attribute object, so the menu
        // spans the screen at the bottom.
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        window.setGravity(Gravity.BOTTOM);
        return d;
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by view id. The cancel button matches none of the three and goes
        // straight to dismiss.
        if(v.getId() == m_11_button.getId()) {
            m_listener.onChoosePlatform(GlobalConfig.YY_PLATFORM_ID);
        }

        if(v.getId() == m_qf_button.getId()) {
            m_listener.onChoosePlatform(GlobalConfig.QF_PLATFORM_ID);
        }

        if(v.getId() == m_22_button.getId()) {
            m_listener.onChoosePlatform(GlobalConfig.TT_PLATFORM_ID);
        }
        getDialog().dismiss();
    }
}
