/*
 * Collects feedback text and sends it with FeedBackTask when the action-bar send button is tapped.
 * onCreateOptionsMenu replaces the send menu item's view with a Button styled in code. onClick
 * checks for empty text before starting the task.
 */
package com.zalvalor.mobileapp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zalvalor.common.global.JBossInterface;
import com.zalvalor.common.global.SimpleToast;
import com.zalvalor.common.global.UserTrackAnalysis;
import com.zalvalor.mobileapp.R;

public class FeedBackActivity extends Activity implements View.OnClickListener {
	
	private static final String TAG = "FeedBackActivity";
	private EditText m_content_text;
	private Button  m_send_button; 
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		
		m_content_text = (EditText)findViewById(R.id.feedback_content);

        UserTrackAnalysis.click(this, "FeedBack");
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_feedback, menu);
		MenuItem m_send_item = menu.findItem(R.id.send);
		// The button is only created when the menu is built, so onClick depends on
		// onCreateOptionsMenu having run.
		m_send_button = new Button(this);
		m_send_button.setText(R.string.send);
		m_send_button.setTextColor(getResources().getColor(R.color.green_light));
		m_send_button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		m_send_button.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		m_send_button.setOnClickListener(this);
		m_send_item.setActionView(m_send_button);
		
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
        }
        // Returns true for every item, so no item reaches the superclass handler.
        return true;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == m_send_button.getId()) {
            // Empty text shows a toast and sends nothing. Whitespace-only text is not empty and is
            // sent.
            if(m_content_text.getText().toString().isEmpty()) {
                SimpleToast.show(this, R.string.content_should_not_be_empty);
            } else {
                new JBossInterface.FeedBackTask(this, m_content_text.getText().toString()).execute();
            }
		}
	}
}
