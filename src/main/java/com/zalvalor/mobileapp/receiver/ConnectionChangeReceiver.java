/*
 * Reacts to a broadcast by asking the system ConnectivityManager for the active network and
 * showing a short toast that says whether a network is connected or not available.
 */
package com.zalvalor.mobileapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalvalor.common.global.SimpleToast;
import com.zalvalor.mobileapp.R;

public class ConnectionChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        //获取联网状态的NetworkInfo对象
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        //获取移动网络状态的NetworkInfo对象
        connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // getActiveNetworkInfo returns null when no network is active, so the null check must come
        // first; both the null and the unavailable cases show the not-available toast.
        if(activeNetInfo != null && activeNetInfo.isAvailable()){
            SimpleToast.show(context, R.string.network_connected);
        }else{
            SimpleToast.show(context, R.string.network_not_available);
        }
    }
}
