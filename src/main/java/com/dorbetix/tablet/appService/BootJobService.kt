/*
 * Runs as a scheduled job that brings MainActivity forward and, two seconds later on the main
 * thread, starts the float button service if Tools reports it is not running. onStartJob posts
 * that delayed step and keeps it in finishRunnable. onStopJob and onDestroy use that field to
 * cancel the step, and the step itself ends the job with jobFinished.
 */
package com.dorbetix.tablet.appService

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.dorbetix.tablet.MainActivity
import com.dorbetix.tablet.config.Tools

class BootJobService : JobService() {
    companion object {
        private const val TAG = "--->BootJobService"
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var finishRunnable: Runnable? = null
    override fun onStartJob(jobParameters: JobParameters): Boolean {
        Log.d(TAG, "onStartJob: Boot completed")

        Log.d(TAG, "onStartJob: Boot completed, starting job.")

        val launchIntent = Intent(baseContext, MainActivity::class.java)
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(launchIntent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start main activity.", e)
        }

        // Cancels a step still pending from an earlier onStartJob, so at most one is queued.
        finishRunnable?.let { mainHandler.removeCallbacks(it) }
        val startServiceRunnable = object : Runnable {
            override fun run() {
                try {
                    // 检测是否有悬浮窗 没有的话需要添加
                    val serviceIsRunning = Tools.instance.serviceIsRunning()
                    Log.d(TAG, "BroadcastReceiver onReceive: floatWindowServiceIsRunning: $serviceIsRunning")
                    if (!serviceIsRunning) {
                        // 唤醒后,需要重新配置悬浮球的设置
                        Tools.instance.startFloatButtonService(baseContext)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to start float window service.", e)
                } finally {
                    // Placed in finally so the job is reported done even if the start throws;
                    // false asks the scheduler not to reschedule it.
                    jobFinished(jobParameters, false)
                    finishRunnable = null
                }
            }
        }
        finishRunnable = startServiceRunnable
        mainHandler.postDelayed(startServiceRunnable, 2000)

        // true tells the scheduler that work goes on after return, until jobFinished or onStopJob.
        return true
    }

    override fun onStopJob(jobParameters: JobParameters): Boolean {
        // If the system stops the job before the two seconds pass, the step never runs; returning
        // true asks for a reschedule.
        finishRunnable?.let { mainHandler.removeCallbacks(it) }
        finishRunnable = null
        Log.d(TAG, "onStopJob: Job stopped by system.")
        // Return true if the job should be rescheduled.
        return true
    }

    override fun onDestroy() {
        finishRunnable?.let { mainHandler.removeCallbacks(it) }
        finishRunnable = null
        super.onDestroy()
    }
}
