/*
 * Reports the display's current rotation whenever a broadcast arrives. It sends an orientation
 * state through API_3 and a fixed message through GattApi, and both are chosen from the rotation
 * angle.
 */
package com.peldevo.dslink.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.WindowManager;

import com.peldevo.dslink.apis.API_3;
import com.peldevo.dslink.bluetooth.GattApi;

public class ScreenBroadcastReceive extends BroadcastReceiver {


    /**
     * Saved at construction. onReceive uses it to get the WindowManager, not the Context that
     * comes with the broadcast.
     */
    private final Context context;

    public ScreenBroadcastReceive(Context context) {

        this.context = context;

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        // getRotation returns 0 to 3, so multiplying by 90 gives degrees: a rotation of 1 becomes
        // 90 and 3 becomes 270.
        int rotation = wm.getDefaultDisplay().getRotation() * 90;
        Log.e("ScreenBroadcastReceive", String.valueOf(rotation));
        // 0 and 180 send state 1, and 90 and 270 send state 0. Each of the four angles gets its
        // own GattApi message, and any other value sends nothing.
        if (rotation == 0) {
            API_3.getInstance().sendScreenOrientationState(1);
            GattApi.INSTANCE.sendP6Meg("20000000");
        } else if (rotation == 90) {
            API_3.getInstance().sendScreenOrientationState(0);
            GattApi.INSTANCE.sendP6Meg("30000000");
        } else if (rotation == 180) {
            API_3.getInstance().sendScreenOrientationState(1);
            GattApi.INSTANCE.sendP6Meg("40000000");
        } else if (rotation == 270) {
            API_3.getInstance().sendScreenOrientationState(0);
            GattApi.INSTANCE.sendP6Meg("10000000");
        }
    }
}
