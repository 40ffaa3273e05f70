/*
 * Gesture lock settings screen whose layout depends on whether a pattern is saved. On each resume
 * it reads "lock_key" and shows either modify and clear buttons with a visibility switch, or a
 * create button. Modify and clear both start StartPwdModifyActivity for a result to verify the old
 * pattern. Their request codes let onActivityResult either open StartPwdLockSetupActivity or clear
 * the preferences. Create opens the setup screen directly, and the switch writes
 * "gesture_visible".
 */
package com.zalvalor.mobileapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import com.zalvalor.common.global.SimpleToast;
import com.zalvalor.common.global.UserTrackAnalysis;
import com.zalvalor.common.ui.SwitchButton;
import com.zalvalor.common.utils.AdjustUtil;
import com.zalvalor.mobileapp.R;

/**
 * 
 * 手势密码主页面
 *
 */
public class StartPwdUpdateInfoActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	private static final String TAG = "MainActivity";
	/**
	 * Only GESTURE_VISIBLE is read from these constants in this class. The other reads use
	 * matching string literals, so any change here must be mirrored in them.
	 */
	public static final String LOCK = "lock";
	public static final String LOCK_KEY = "lock_key";
	public static final String GESTURE_VISIBLE = "gesture_visible";
	
	// 私有常量
	private static final int MODIFY_GESTURE_FLAG = 1;
	/**
	 * The request code is the only way onActivityResult can tell whether a verified pattern should
	 * lead to setup or to deletion.
	 */
	private static final int DELETE_GESTURE_FLAG = 2;
	
	private static ViewGroup.LayoutParams image_params = null;		
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		UserTrackAnalysis.click(this, "PatterLockManager");
    }
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
        // Reading here instead of in onCreate rebuilds the layout after returning from setup or
        // verification, when the stored pattern may have changed.
        SharedPreferences preferences = getSharedPreferences("lock",MODE_PRIVATE);
        String lockPatternString = preferences.getString("lock_key", null);
		if(lockPatternString!=null)
		{
			setContentView(R.layout.startpwd_gesture_sel);			
	        Button btn = (Button)findViewById(R.id.gesture_modify);
	        btn.setOnClickListener(this);
			
			Button btn1 =(Button)findViewById(R.id.gesture_clear);
			btn1.setOnClickListener(this);
			SwitchButton switch_button = (SwitchButton) findViewById(R.id.check_start_pwd);
			// An absent value counts as visible, which includes the state after a delete, since
			// clear removes this key too.
			boolean checked = preferences.getBoolean("gesture_visible", true);
			switch_button.setChecked(checked);
			switch_button.setOnCheckedChangeListener(this);
		}
		else
		{
			setContentView(R.layout.startpwd_update_info);
			
			Button btn2 =(Button)findViewById(R.id.create_button);
			btn2.setOnClickListener(this);			
		}
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean bRet = false;
		switch( item.getItemId() )
		{
			case android.R.id.home:
				finish();
			    bRet = true;
			    break;
			default:    
			    bRet = super.onOptionsItemSelected(item);
		}
		return bRet;
	}
	
	@Override
	public void onClick(View v) 
	{
		switch( v.getId() )
		{
			case R.id.gesture_modify:	//  修改密码
			{
				Intent intent =new Intent(StartPwdUpdateInfoActivity.this, StartPwdModifyActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent , MODIFY_GESTURE_FLAG);
			}
			break;
			
			case R.id.gesture_clear:	// 删除密码
			{
				Intent intent =new Intent(StartPwdUpdateInfoActivity.this, StartPwdModifyActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent , DELETE_GESTURE_FLAG);
			}
			break;
			
			case R.id.create_button:	// 创建密码
			{
				Intent intent =new Intent(StartPwdUpdateInfoActivity.this, StartPwdLockSetupActivity.class);
				// No result is needed here, because onResume redraws the screen when setup
				// returns.
				startActivity(intent);
			}
			break;
				
			default:
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) 
		{
			case MODIFY_GESTURE_FLAG:
			{
				// A cancelled verification returns no data, and a missing extra gives -1, so in
				// both cases nothing happens.
				if( data != null && data.hasExtra("Result") )
				{
					int iRet = data.getIntExtra("Result", -1);
					if( iRet == 1 )	// modify gesture
					{
						// Modify means verify first, then run setup from STEP_1; setup overwrites
						// lock_key only when both entries match.
						Intent intent =new Intent(StartPwdUpdateInfoActivity.this, StartPwdLockSetupActivity.class);
						startActivity(intent);
					}
				}
			}
			break;
			
			case DELETE_GESTURE_FLAG:
			{
				if( data != null && data.hasExtra("Result") )
				{
					int iRet = data.getIntExtra("Result", -1);
					if( iRet == 1 )	// delete gesture
					{
						// 清空密码，
						SharedPreferences preferences = getSharedPreferences("lock",MODE_PRIVATE);
						// This removes every key in the "lock" file, and the following onResume
						// then shows the create layout.
						preferences.edit().clear().commit(); 
						SimpleToast.show(getApplicationContext(), R.string.gesture_startpasswd_havedel);
					}
				}
			}
			break;
			
			default:
				break;
		}
		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		SharedPreferences preferences = getSharedPreferences("lock",MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit(); 
		editor.putBoolean(GESTURE_VISIBLE, isChecked);
		// commit saves the switch state at once, on each toggle.
		editor.commit();
	}
	
	/*
	 * 窗口焦点发生变化
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		// The lock_key check matches the one in onResume, so the bottom view is looked up in the
		// same layout that onResume chose.
		View gesture_icon = findViewById(R.id.gesture_icon);		
		View bottom_view = null;	
		SharedPreferences preferences = getSharedPreferences("lock",MODE_PRIVATE);
        String lockPatternString = preferences.getString("lock_key", null);		
		if ( lockPatternString != null ) 
		{
			bottom_view = findViewById(R.id.gesture_clear);
		}
		else
			bottom_view = findViewById(R.id.create_button);
		
		AdjustUtil.adjustView(bottom_view,gesture_icon,image_params,this);
	}	
}
