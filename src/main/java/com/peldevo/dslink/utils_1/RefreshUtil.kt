/*
 * Sends a refresh at most once per 5000 ms: if lastRefreshTime is 6000 ms old, it sets the refresh
 * value, sends two GattApi messages and resets the time.
 */
package com.peldevo.dslink.utils_1

import com.peldevo.dslink.P6Application
import com.peldevo.dslink.apis.API_3
import com.peldevo.dslink.bluetooth.GattApi

object RefreshUtil {

    fun checkLastRefreshTime(){
        val currentTimeMillis = System.currentTimeMillis()
        if (currentTimeMillis-P6Application.lastRefreshTime>5000){
            API_3.instance.setRefreshValue(1)
            GattApi.sendP6Meg("100001")
            GattApi.send253Meg("5FF50300000000000000A0FA")
            P6Application.lastRefreshTime = currentTimeMillis
        }
    }

}
