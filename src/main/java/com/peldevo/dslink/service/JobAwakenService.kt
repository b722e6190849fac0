package com.peldevo.dslink.service

import android.app.job.JobParameters
import android.app.job.JobService
import android.util.Log
import com.peldevo.dslink.utils_1.ServiceRunManager

class JobAwakenService : JobService() {

    /**
     * Only logs whether the service is running. Returning false tells the system the job is
     * already done.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        Log.e("JobAwakenService","onStartJob触发条件 = + ${ServiceRunManager.getInstance().isServiceRunning(this)}")
        return false
    }

    override fun onStopJob(params: JobParameters): Boolean {
        return false
    }
}
