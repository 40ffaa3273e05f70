/*
 * Records a gesture pattern twice and saves it when the two entries match. The step field selects
 * what updateView shows, and onPatternDetected, called by LockPatternView, moves the flow forward.
 * A first pattern of at least four cells is kept in choosePattern and the step moves to STEP_2.
 * Each later pattern is compared with it and the step moves to STEP_4. On a match the pattern is
 * stored as a string under "lock_key" in the private "lock" preferences, and the activity closes
 * after a pause. On a mismatch the view is cleared for another try.
 */
package com.zalvalor.mobileapp.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvalor.common.ui.LockPatternView;
import com.zalvalor.mobileapp.R;

import java.util.ArrayList;
import java.util.List;

public class StartPwdLockSetupActivity extends Activity implements LockPatternView.OnPatternListener,View.OnClickListener
{
/*
 * Lock流程
 * 1.首次进入，界面 input your lock pattern，手势滑动。 加入到 choosePattern
 * 2.进入到second，清空上次记录的pattern。界面： again input your lock pattern，手势滑动。  pattern <> choosePattern
 * 3.比较pattern 和choosePattern是否一致
 * 4.进入到finish，比较是否一致。一致：界面 your lock is setted。不一致，界面：your lock pattern is not match
 * 
 */	
	private static final String TAG = "LockSetupActivity";
	private static final int STEP_1 = 1; // 初次设置
	private static final int STEP_2 = 2; // 第二次设置
	private static final int STEP_3 = 3; // 第二次设置
	private static final int STEP_4 = 4; // 比较结果
		
	/**
	 * Only three values are ever set: STEP_1 in onCreate, STEP_2 after the first entry and STEP_4
	 * after each comparison.
	 */
	private int step;
	/**
	 * Holds the result of the latest comparison and is read only in the STEP_4 branch.
	 */
	private boolean confirm = false;
	private LockPatternView lockPatternView;
	private TextView tip_text;
	/**
	 * A null value, not step, is what tells onPatternDetected that the next pattern is a first
	 * entry rather than a confirmation.
	 */
	private List<LockPatternView.Cell> choosePattern; //记录初次手势密码
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.startpwd_gesture_setup);
        // UI
        this.lockPatternView = (LockPatternView) this.findViewById(R.id.lock_pattern);
        this.lockPatternView.setOnPatternListener(this);
        this.tip_text = (TextView)this.findViewById(R.id.tip_text);
        // updateView needs lockPatternView and tip_text, so it runs only after both views have
        // been found.
        this.step = STEP_1;
        this.updateView();
    }

	/*
	 * 根据步骤更新UI界面
	 */
	private void updateView() 
	{
		switch (step) {
			case STEP_1:
				this.tip_text.setText(R.string.gesture_startpasswd_input_passwd);
				// Dropping the first pattern here makes the next detected pattern start the flow
				// over.
				this.choosePattern = null;
				this.confirm = false;
				this.lockPatternView.clearPattern();
				this.lockPatternView.enableInput();
				break;
				
			case STEP_2:
			case STEP_3:
				this.tip_text.setText(R.string.gesture_startpasswd_input_passwd_stage2);
				this.lockPatternView.clearPattern();
				this.lockPatternView.enableInput();
				break;
				
			case STEP_4:
				if (this.confirm) 
				{
					this.tip_text.setText(R.string.gesture_startpasswd_passwd_match);
					this.lockPatternView.disableInput();
					SharedPreferences preferences = getSharedPreferences("lock",MODE_PRIVATE);
					// The string form is what StartPwdModifyActivity decodes with stringToPattern,
					// and commit writes it before the method returns.
					preferences.edit().putString("lock_key", LockPatternView.patternToString(this.choosePattern)).commit();
					
					// The thread sleeps 1300 ms so the match message stays on screen before finish
					// closes the activity.
					new Thread()
			       {
						public void run() 
						{
							try {
								sleep(1300);
								StartPwdLockSetupActivity.this.finish();
							}
							catch (InterruptedException e) 
							{
								e.printStackTrace();
							}
			            }
			       }.start();
				}
				else
				{
					// choosePattern is kept, so the next entry is compared with the first pattern
					// again instead of restarting from STEP_1.
					this.tip_text.setText(R.string.gesture_startpasswd_passwd_not_match);
					this.lockPatternView.clearPattern();
					this.lockPatternView.enableInput();
				}
				break;
		}
	}

	@Override
	public void onClick(View arg0) 
	{
	}
	
	public void onPatternStart() 
	{
		Log.d(TAG,"onPatternStart");
	}

	public void onPatternCleared() 
	{
		Log.d(TAG,"onPatternCleared");		
	}

	public void onPatternCellAdded(List<LockPatternView.Cell> pattern) 
	{
		Log.d(TAG,"onPatternCellAdded");		
	}

	public void onPatternDetected(List<LockPatternView.Cell> pattern) 
	{
		Log.d(TAG,"onPatternDetected");		
		// Short patterns leave step unchanged, so a three-cell swipe only shows the toast and
		// marks the view Wrong.
		if (pattern.size() < 4)
		{
			Toast.makeText(this, R.string.lockpattern_recording_incorrect_too_short,Toast.LENGTH_LONG).show();
			this.lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);			
		} 
		else 
		{
			if (this.choosePattern == null) 
			{
				// The cells are copied into a new ArrayList, so choosePattern does not share the
				// list object passed in.
				this.choosePattern = new ArrayList<LockPatternView.Cell>(pattern);
				Log.d(TAG, "choosePattern size = "+ this.choosePattern.size());
				this.step = STEP_2;
				this.updateView();
			} 
			else 
			{
				Log.d(TAG, "choosePattern size = "+ this.choosePattern.size());
				Log.d(TAG, "pattern size = "+ pattern.size());
				// List.equals checks size and each element in order through Cell's equals, so the
				// same cells drawn in another order do not match.
				if (this.choosePattern.equals(pattern)) 
				{
					Log.d(TAG, "pattern matched");
					this.confirm = true;
				} 
				else
					this.confirm = false;
				
				this.step = STEP_4;
				this.updateView();
			}
		}
	}
}
