package com.zalvalor.mobileapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalvalor.mobileapp.activity.StartPwdLockActivity;

/**
 * Registered by MainActivity for ACTION_SCREEN_ON. When the screen comes on and a gesture lock is
 * set ("lock_key" in the "lock" preferences), it opens the lock screen; with no lock it does
 * nothing.
 */
public class ScreenReceiver extends BroadcastReceiver {
    private static final String TAG = "ScreenReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences("lock", Context.MODE_PRIVATE);
        String patternString = preferences.getString("lock_key", null);
        Log.d(TAG, "screen on, lock set: " + (patternString != null));
        if (patternString != null) {
            // A receiver has no task of its own, so the activity needs a new one.
            Intent lock_intent = new Intent(context, StartPwdLockActivity.class);
            lock_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(lock_intent);
        }
    }
}
