/*
 * On every broadcast it receives, launches MainActivity in a new task. Two seconds later on the
 * main thread, it starts the float button service if Tools reports it is not running. The service
 * start happens only for the boot-completed and locked-boot-completed actions.
 */
package com.dorbetix.tablet.appService

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.dorbetix.tablet.MainActivity
import com.dorbetix.tablet.config.Tools

class BootReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "--->BootReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // 唤醒后,需要重新配置悬浮球的设置
        Log.d(TAG, "BroadcastReceiver onReceive: intent.action:" + intent.action)
        Log.d(
            TAG,
            "尝试拉起应用,需要开始检测是否有悬浮窗 没有的话需要添加"
        )
        // 尝试拉起应用
        val launchIntent = Intent(context, MainActivity::class.java)
        // A receiver has no activity task to start into, so the new-task flag is needed.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(launchIntent)
        Handler(Looper.getMainLooper()).postDelayed({
            // Other actions still launch the activity above but never start the service.
            if (intent.action == Intent.ACTION_BOOT_COMPLETED ||
                intent.action == Intent.ACTION_LOCKED_BOOT_COMPLETED
            ) {
                val serviceIsRunning = Tools.instance.serviceIsRunning()
                Log.d(TAG, "BroadcastReceiver onReceive: floatWindowServiceIsRunning: $serviceIsRunning")
                if (!serviceIsRunning) {
                    Tools.instance.startFloatButtonService(context)
                }
            }
        }, 2000)
    }
}
