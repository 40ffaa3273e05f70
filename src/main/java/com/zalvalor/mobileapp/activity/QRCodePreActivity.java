/*
 * Acts as the entry screen for the QR scanner. Because no_remind_me is fixed to true, onCreate
 * always calls startQrCodeDetect, which launches QRCodeActivity and finishes this one. The rest of
 * onCreate still runs: it inflates the readme layout, wires the scan button and checkbox, and
 * stores true under the readme key in the "QRCode" preferences. The checkbox writes its own state
 * to that same key.
 */
package com.zalvalor.mobileapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.zalvalor.common.utils.AdjustUtil;
import com.zalvalor.mobileapp.R;

public class QRCodePreActivity extends Activity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {


	/**
	 * Static, so it is shared by every instance and outlives activity recreation; it is passed to
	 * AdjustUtil.adjustView on each focus change.
	 */
	private static ViewGroup.LayoutParams image_params = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// the readme page is always skipped
        SharedPreferences preferences = getSharedPreferences(QRCodeActivity.QRCode, MODE_PRIVATE);
        boolean no_remind_me = true;
        
        if(no_remind_me)
        {        	
            // Start intent to QRCodeActivity
            startQrCodeDetect();
        }
        
		// finish() does not return early, so the layout and listeners below are still set up on
		// this finishing activity.
		this.setContentView(R.layout.activity_barcode_pre);
		
		Button scan_button = (Button) this.findViewById(R.id.gesture_modify);
		scan_button.setOnClickListener(this);
		
		CheckBox check_box = (CheckBox) this.findViewById(R.id.checkBox1);
		check_box.setOnCheckedChangeListener(this);
		
		SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(QRCodeActivity.QRCode_Readme, true);
        editor.commit();
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gesture_modify:
	        // Start intent to QRCodeActivity
	        startQrCodeDetect();
		default:
			break;
		}
	}

    private void startQrCodeDetect()
    {
        Intent intent = new Intent();
        intent.setClass(this, QRCodeActivity.class);
        // Reuses an existing QRCodeActivity in the task by clearing the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        // Finishing removes this screen from the back stack, so leaving the scanner does not
        // return here.
        finish();
    }
	@Override
	public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;
        	preferences = getSharedPreferences(QRCodeActivity.QRCode, MODE_PRIVATE);
			editor= preferences.edit();
			editor.putBoolean(QRCodeActivity.QRCode_Readme, isChecked);
			editor.commit();
		
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        CheckBox check_box = (CheckBox) this.findViewById(R.id.checkBox1);   
        ImageView image = (ImageView) this.findViewById(R.id.image1);
        AdjustUtil.adjustView(check_box, image, image_params, this);
    }
	
}
