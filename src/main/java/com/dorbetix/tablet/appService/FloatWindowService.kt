/*
 * Runs as a foreground service that owns the floating window. The first onStartCommand sizes and
 * places an AndroidWindow from intent extras, stores it through setInstance and opens it, and
 * running keeps later starts from making another. Every start sets windowServiceState to true and
 * posts the same foreground notification on the channel onCreate made. onDestroy clears instance
 * and calls closeWindow, which sets windowServiceState to false and closes the window, so other
 * components can follow the service through the companion flows.
 */
package com.dorbetix.tablet.appService

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.DisplayMetrics
import android.util.Log

import androidx.core.app.NotificationCompat

import com.dorbetix.tablet.MainActivity
import com.dorbetix.tablet.R
import com.dorbetix.tablet.floating.AndroidWindow

import kotlinx.coroutines.flow.MutableStateFlow

class FloatWindowService : Service() {
    // 初始化标记
    private var running = false

    // 定义通知ID和Channel ID
    private val CHANNEL_ID = "vca_float_window_service_channel_id"
    /**
     * Reused on each startForeground call, so repeated starts replace the one notification.
     */
    private val NOTIFICATION_ID = 2
    private val channelId = "foreground"

    companion object {

        // 在Service或Activity中设置一个标志位
        var windowState: MutableStateFlow<Boolean> = MutableStateFlow(false)
        var windowServiceState: MutableStateFlow<Boolean> = MutableStateFlow(false)


        @SuppressLint("StaticFieldLeak")
        var instance: FloatWindowService? = null

        // 获取Intent，用于从其他组件获取Service里面的状态
        var myIntent: Intent? = null
    }

    override fun onCreate() {
        // Keeps an instance already set and only fills an empty slot; onDestroy sets it back to
        // null.
        instance = instance ?: this

        super.onCreate()
        createNotificationChannel()
    }

    override fun onBind(intent: Intent?): IBinder? {
        // The intent is kept in myIntent, but returning null means no client gets a binder.
        myIntent = intent
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        instance = instance ?: this

        // 判断是否已经打开过，防止重复创建
        if (!running) {
            // A sticky restart after the process was killed hands in a null intent, which opens
            // the window as a start without extras does.
            val startIntent = intent ?: Intent()
            val defaultSize = resources.getDimensionPixelSize(R.dimen.float_btn_big_size)
            val width = startIntent.getIntExtra("width", defaultSize)
            val height = startIntent.getIntExtra("height", defaultSize)
            val displayMetrics: DisplayMetrics = resources.displayMetrics
            // Largest x and y that keep the window on screen, floored at 0. On a 1920x1080 display
            // with a 100 px window, maxX is 1820 and maxY is 980.
            val maxX = (displayMetrics.widthPixels - width).coerceAtLeast(0)
            val maxY = (displayMetrics.heightPixels - height).coerceAtLeast(0)
            val hasX = startIntent.hasExtra("x")
            val hasY = startIntent.hasExtra("y")
            var x = startIntent.getIntExtra("x", maxX)
            var y = startIntent.getIntExtra("y", maxY)
            // 未指定位置或位置为原点时，默认放在右下角
            if ((!hasX && !hasY) || (x == 0 && y == 0)) {
                y = maxY
                x = maxX
            }

            AndroidWindow.setInstance(AndroidWindow(
                this,
                width,
                height,
                x.coerceIn(0, maxX),
                y.coerceIn(0, maxY)
            ))
            // 尝试打开
            this.openWindow()

            // 标记为初始化成功
            running = true
        }
        // Set on every start, including repeats that skip window creation.
        windowServiceState.value = true

        val notification = createNotification()

        // 启动安卓前台服务并传递通知
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // From API 34 the foreground service type is passed with the call.
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // 标记此Service不会被关闭
        // (并非完全有效，也有杀后台进程的行为，具体可自行测试)
        return START_STICKY
    }

    private fun openWindow() {
        // Read once, so the weakly held window can't go between the check and the call.
        AndroidWindow.getInstance()?.let {
            // 显示窗口
            it.open()
        }
    }

    fun closeWindow() {
        // Cleared before closing, even when no window exists.
        windowServiceState.value = false

        // Read once, so the weakly held window can't go between the check and the call.
        AndroidWindow.getInstance()?.let {
            // 关闭窗口
            it.close()
        }
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 通知渠道的id
            val id = CHANNEL_ID
            // 用户可以看到的通知渠道的名字
            val name = "Vca Window Service Custom Channel"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // Creating a channel whose id already exists adds no second one, so repeat onCreate
            // calls leave a single channel.
            val mChannel = NotificationChannel(id, name, importance)
            // 最后在notificationmanager中创建该通知渠道
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    private fun createNotification(): Notification {
        // Create a Notification for the foreground service.
        val notificationIntent = Intent(this, MainActivity::class.java)
        // FLAG_IMMUTABLE meets the rule from API 31 that a PendingIntent state its mutability;
        // tapping the notification opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Vca Service")
            .setContentText("Vca Service is running")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .build()
    }

    override fun onDestroy() {
        Log.d("FloatWindowService", "closeWindow")

        instance = null
        // Runs after instance is cleared and publishes false on windowServiceState before the
        // window closes.
        closeWindow()

        super.onDestroy()
    }

    // 自定义一个继承自 `Binder` 的子类, 其中包含一些公共方法, 以方便其它组件无需借助 Intent 还可以直接访问
    // Service 里面的状态 .
    inner class MyBinder : Binder() {
        // 方便其它组件访问 Service 的方法.
        fun getFloatWindowService(): FloatWindowService {
            return this@FloatWindowService
        }
    }
}
