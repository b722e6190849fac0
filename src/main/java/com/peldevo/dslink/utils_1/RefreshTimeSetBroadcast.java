/*
 * Broadcast receiver that logs the action and the delayTime extra, then resets the refresh value
 * on the API_3 singleton.
 */
package com.peldevo.dslink.utils_1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peldevo.dslink.apis.API_3;

public class RefreshTimeSetBroadcast extends BroadcastReceiver {
    private static final String TAG = RefreshTimeSetBroadcast.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
        UsbSerialUtils.Utils_Log(TAG," onReceive action = "+intent.getAction());
        UsbSerialUtils.Utils_Log(TAG," onReceive delay = "+intent.getIntExtra("delayTime",0));
        // The delayTime extra is only logged; the value set here is 0 regardless.
        API_3.getInstance().setRefreshValue(0);
    }
}
