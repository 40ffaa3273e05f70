/*
 * Shows the gesture lock at start, using the pattern stored under "lock_key" in the "lock"
 * preferences. With no stored pattern it finishes immediately; otherwise it shows a
 * LockPatternView and swallows the back key. A matching pattern returns RESULT_OK with Result=1. A
 * wrong one resets the view and shows a red warning. The forget link opens ForgetGestureDialog,
 * and confirming it wipes the lock preferences and all PersonDAO records before returning the same
 * OK result.
 */
package com.zalvalor.mobileapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.zalvalor.common.ui.LockPatternView;
import com.zalvalor.mobileapp.Dialog.ForgetGestureDialog;
import com.zalvalor.mobileapp.R;
import com.zalvalor.mobileapp.sqlite.PersonDAO;

import java.util.List;

public class StartPwdLockActivity extends Activity implements LockPatternView.OnPatternListener,View.OnClickListener,ForgetGestureDialog.NoticeDialogListener{
	
	private LockPatternView lockPatternView;
	private List<LockPatternView.Cell> lockPattern;
    private TextView tip_text;
    private PersonDAO             m_person_dao; 
	
	private static final String TAG = "LockActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences preferences = this.getSharedPreferences("lock", MODE_PRIVATE); 
		String patternString = preferences.getString("lock_key", null);
		boolean gesture_visible = preferences.getBoolean("gesture_visible", true);
		
		// With nothing to unlock, the activity ends with the default result, RESULT_CANCELED.
		if (patternString == null ) {
			finish();
		} else {
			// requestWindowFeature must be called before setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			lockPattern = LockPatternView.stringToPattern(patternString);
			setContentView(R.layout.startpwd_gesture_lock);
			
			lockPatternView = (LockPatternView)findViewById(R.id.lock_pattern);
			lockPatternView.setOnPatternListener(this);
			// Stealth mode applies only when gesture_visible was saved as false; the default is
			// visible.
			lockPatternView.setInStealthMode(!gesture_visible);	
			
			tip_text = (TextView)findViewById(R.id.tip_text);
			
			TextView forget_password = (TextView)findViewById(R.id.forget_password);
			forget_password.setOnClickListener(this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming back means the screen can only be left through a correct pattern or a reset.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onPatternStart() {
		Log.d(TAG, "onPatternStart");
	}

	@Override
	public void onPatternCleared() {
		Log.d(TAG, "onPatternCleared");
	}

	@Override
	public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
		Log.d(TAG, "onPatternCellAdded");
	}

	@Override
	public void onPatternDetected(List<LockPatternView.Cell> pattern) {
		Log.d(TAG, "onPatternDetected");

		// List.equals compares the cells in order, so the same cells drawn in a different order do
		// not match.
		if (pattern.equals(lockPattern)) {
		    Intent intent = new Intent();
		    intent.putExtra("Result", 1);
		    setResult(RESULT_OK, intent);
			finish();
		} else {
		    // Resets the view so the user can draw again.
		    lockPatternView.clearPattern();
		    lockPatternView.enableInput();
		    
		    tip_text.setText(R.string.gesture_startpasswd_passwd_wrong);
		    tip_text.setTextColor(Color.RED);
		    Animation mAnimationRight =AnimationUtils.loadAnimation(this, R.anim.translate);
		    tip_text.setAnimation(mAnimationRight);
		}
	}

	@Override
	public void onClick(View arg0) {
		ForgetGestureDialog dialog = new ForgetGestureDialog();
		dialog.show(getFragmentManager(), "ForgetGestureDialog");
		
	}

	@Override
	public void onDialogPositiveClick() {
	    SharedPreferences preferences = this.getSharedPreferences("lock", MODE_PRIVATE); 
	    // Clearing removes lock_key and gesture_visible together, so on the next start the lock
	    // finishes at once.
	    preferences.edit().clear().commit();
	    m_person_dao = new PersonDAO(this);
	    m_person_dao.deleteAll();
	    	
	    Intent intent = new Intent();
	    // Sends the same result as a correct pattern, so the caller proceeds the same way after a
	    // reset.
	    intent.putExtra("Result", 1);
	    setResult(RESULT_OK, intent);	
		finish();
	}
}
