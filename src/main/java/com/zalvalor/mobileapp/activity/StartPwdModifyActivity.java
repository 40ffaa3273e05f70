/*
 * Checks the saved gesture pattern before letting the caller go on, and offers a reset when the
 * pattern is forgotten. onCreate decodes "lock_key" from the "lock" preferences into lockPattern,
 * or finishes at once when no pattern is saved. Each pattern reported by LockPatternView is
 * compared with the saved one. A match returns RESULT_OK with extra "Result" set to 1. Confirming
 * ForgetGestureDialog wipes the lock preferences and every PersonDAO record, then returns the same
 * result.
 */
package com.zalvalor.mobileapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.zalvalor.common.ui.LockPatternView;
import com.zalvalor.mobileapp.Dialog.ForgetGestureDialog;
import com.zalvalor.mobileapp.R;
import com.zalvalor.mobileapp.sqlite.PersonDAO;

import java.util.List;

public class StartPwdModifyActivity extends Activity implements LockPatternView.OnPatternListener,View.OnClickListener, ForgetGestureDialog.NoticeDialogListener
{
	private static final String TAG = "LockActivity";
	private TextView tip_text;
	private LockPatternView lockPatternView;
	/**
	 * Stays null when onCreate finishes early, because no layout or listener is set up in that
	 * case.
	 */
	private List<LockPatternView.Cell> lockPattern; 		 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		SharedPreferences preferences = getSharedPreferences("lock",MODE_PRIVATE);
		String lockPatternString = preferences.getString("lock_key", null);
		// Finishing without setResult gives the caller no data, so StartPwdUpdateInfoActivity
		// changes nothing.
		if (lockPatternString == null) 
			finish();
		else
		{
			this.lockPattern = LockPatternView.stringToPattern(lockPatternString);
			// Lock设定过，显示提示页面
	        setContentView(R.layout.startpwd_gesture_lock);
	        // UI
	        lockPatternView = (LockPatternView) this.findViewById(R.id.lock_pattern);
	        lockPatternView.setOnPatternListener(this);
	        this.tip_text = (TextView)this.findViewById(R.id.tip_text);
	        tip_text.setText(R.string.gesture_startpasswd_input_old_passwd);
	        
	        TextView forget_password = (TextView) findViewById(R.id.forget_password);
	        forget_password.setOnClickListener(this);
		}
    }

	@Override
	public void onPatternStart() 
	{
		Log.d(TAG,"onPatternStart");
	}

	@Override
	public void onPatternCleared() 
	{
		Log.d(TAG,"onPatternCleared");
	}

	@Override
	public void onPatternCellAdded(List<LockPatternView.Cell> pattern) 
	{
		Log.d(TAG,"onPatternCellAdded");
	}

	@Override
	public void onPatternDetected(List<LockPatternView.Cell> pattern) 
	{
		Log.d(TAG,"onPatternDetected");		
		// Unlike setup, there is no minimum length here, so any entry is simply compared in order
		// with the saved cells.
		if (pattern.equals(lockPattern)) 
		{
			Intent intent = new Intent();
			// Verification and reset both send Result 1, so the caller carries out the requested
			// modify or delete either way.
			intent.putExtra("Result", 1);
            setResult(RESULT_OK, intent);
            finish();
		} 
		else
		{
			this.lockPatternView.clearPattern();
			this.lockPatternView.enableInput();
			this.tip_text.setText(R.string.gesture_startpasswd_passwd_wrong);
			this.tip_text.setTextColor(Color.RED);
			Animation mAnimationRight = AnimationUtils.loadAnimation(this,R.anim.translate);
			this.tip_text.setAnimation(mAnimationRight);
		}
	};
	
	@Override
	public void onClick(View arg0) 
	{
		// 打开确认对话框
		ForgetGestureDialog dialog = new ForgetGestureDialog();
		// Nothing is cleared on this click. Clearing happens only in onDialogPositiveClick.
		dialog.show(getFragmentManager(), "ForgetGestureDialog");		
	}

	@Override
	public void onDialogPositiveClick() 
	{
		// 清空密码，并且删除用户
		SharedPreferences preferences = getSharedPreferences("lock",MODE_PRIVATE);
		// clear removes every key in the "lock" file, so gesture_visible is reset along with
		// lock_key.
		preferences.edit().clear().commit(); 
		//  删除用户
		PersonDAO person_dao = new PersonDAO(this);
		person_dao.deleteAll();
		
		Intent intent = new Intent();
		intent.putExtra("Result", 1);
        setResult(RESULT_OK, intent);
        finish();
	}
}
