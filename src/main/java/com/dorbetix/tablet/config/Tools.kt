/*
 * Holds app-wide helpers around the floating button: starting and stopping its service, checking
 * and requesting overlay permission, and screen geometry. It keeps the switch list and shortcut
 * title in memory. The switch list is persisted as JSON through SPUtils and restored by
 * initSetting. It also schedules a persisted boot job and opens assets by path. All state lives in
 * one lazily created singleton reached through instance.
 */
package com.dorbetix.tablet.config

import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.core.content.ContextCompat
import com.dorbetix.tablet.MainActivity
import com.dorbetix.tablet.MainApplication
import com.dorbetix.tablet.R
import com.dorbetix.tablet.appData.SPUtils
import com.dorbetix.tablet.appService.BootJobService
import com.dorbetix.tablet.appService.FloatWindowService
import com.dorbetix.tablet.modle.SwitchItem
import java.io.InputStream
import kotlin.LazyThreadSafetyMode
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class Tools private constructor() {
    companion object {
        /** 悬浮窗权限请求码  */
        const val OverlayPermissionCode: Int = 10000

        /**
         * The private constructor leaves this as the only way to get Tools, and the lazy block
         * runs once under a lock.
         */
        val instance: Tools by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            Tools()
        }

        /**
         * Must be assigned elsewhere before getImageForFlutter can return a stream; while it is
         * null that method returns null.
         */
        var assetManager: AssetManager? = null

        private val floatButtonMinSize = Size(width = 64.0F, height = 64.0F)

        fun getFloatButtonMinSize() = floatButtonMinSize
    }

    private val TAG = "--> Tools"
    private val floatButtonSettingSPKey = "floatButtonSettingSPKey"
    /**
     * Unset until initSetting, setSetting or saveItemSetting runs, so calling getSetting earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var _setting: List<SwitchItem>
    
    // 快捷开关标题
    private var _shortcutTitle: String? = null

    /** 启动悬浮窗 */
    fun startFloatButtonService(activity: Context): Boolean {
        // Returns false when the service is already up or overlay permission is missing; true only
        // means a start was requested.
        if (serviceIsRunning()) {
            return false
        }

        if (canDrawOverlays()) {
            Log.d(TAG,"启动浮窗服务")

            val intent = Intent(activity, FloatWindowService::class.java)
            // ContextCompat uses startForegroundService on API 26 and above and plain startService
            // below.
            ContextCompat.startForegroundService(activity, intent)
            return true
        }
        return false
    }

    /** 关闭悬浮窗 */
    fun stopFloatButtonService(activity: Activity): Boolean {
        val intent = Intent(activity, FloatWindowService::class.java)
        if (canDrawOverlays()) {
            activity.stopService(intent)
            return true
        }
        return false
    }

    /** 悬浮窗服务是否开启 */
    fun serviceIsRunning(): Boolean {
        return FloatWindowService.instance != null
    }

    fun getScreenSize(): Size {
        val dm = Resources.getSystem().displayMetrics
        val width= dm.widthPixels

        val height = dm.heightPixels
        return Size(width = width.toFloat(), height = height.toFloat())
    }

    /**
     * Returns the top-left offset that centers a box of the given size, e.g. a 1080x1920 screen
     * and the 64x64 default give dx = 0.5*(1080-64) = 508 and dy = 0.5*(1920-64) = 928.
     */
    fun getCentOfDeviceScreen(size: Size = getFloatButtonMinSize()): Offset {
        val dm = Resources.getSystem().displayMetrics
        val width = dm.widthPixels
        val height = dm.heightPixels
        val dx = 0.5 * (width - size.width)
        val dy = 0.5 * (height - size.height)
        return Offset(dx.toFloat(), dy.toFloat())
    }

    /** 是否有全局悬浮窗权限 */
    fun canDrawOverlays(): Boolean = Settings.canDrawOverlays(context)

    /** 请求权限 */
    fun requestPermission(activity: Activity) {
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse(
                "package:" + activity.packageName
            ))

        // The result arrives in the activity's onActivityResult under OverlayPermissionCode;
        // recheck canDrawOverlays there.
        activity.startActivityForResult(intent, OverlayPermissionCode)
    }


    /** 记住浮窗设置 */
    fun getSetting(): List<SwitchItem> {
        return _setting
    }

    fun setSetting(value: List<SwitchItem>) {
        _setting = value

        saveItemSetting(_setting)
    }
    
    /** 快捷开关标题 */
    fun getShortcutTitle(): String {
        // 如果未设置或为空字符串，返回国际化默认值
        return if (_shortcutTitle.isNullOrBlank()) {
            MainApplication.context.getString(R.string.shortcut_title)
        } else {
            _shortcutTitle!!
        }
    }
    
    /**
     * The title is kept only in this field, not in preferences, so it reverts to the default when
     * the process restarts.
     */
    fun setShortcutTitle(value: String) {
        // 如果设置空字符串，清除设置（恢复使用默认值）
        _shortcutTitle = if (value.isBlank()) null else value
    }

    fun initSetting() {
        _setting = getSavedItemSetting()
    }

    /** 更新浮窗设置 */
    fun saveItemSetting(setting: List<SwitchItem>): Boolean {
        _setting = setting
        // The whole list is written as one JSON array string under a single preferences key; the
        // method always reports true.
        val contentData = Json.encodeToString(ListSerializer(SwitchItem.serializer()), _setting)

        SPUtils().put(MainApplication.context, floatButtonSettingSPKey, contentData)
        return true
    }

    /** 恢复保存的设置 */
    fun getSavedItemSetting(): List<SwitchItem> {
        Log.d(TAG,"使用MainApplication.context从SPUtils获取setting")

        val content = SPUtils().get(MainApplication.context, floatButtonSettingSPKey, "")
        // A missing or empty stored value yields an empty list without attempting to decode.
        if ((content ?: "") == "") {
            return ArrayList()
        }
        // Malformed JSON makes kotlinx.serialization throw here; a successful decode is returned
        // as a new mutable list.
        return Json.decodeFromString(ListSerializer(SwitchItem.serializer()), content as String).toMutableList()
    }

    fun scheduleJob() {
        // Returns silently when the job scheduler service cannot be obtained.
        val jobScheduler = MainActivity.instance.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return

        val serviceComponent = ComponentName(MainActivity.instance, BootJobService::class.java)
        // Job id 1 is fixed, so scheduling again replaces any pending job with that id.
        val builder = JobInfo.Builder(1, serviceComponent)


        // The storage and battery constraints need API 26, hence the guard; below it no
        // constraints or persistence are set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            builder.setRequiresDeviceIdle(false)
            builder.setRequiresStorageNotLow(false)
            builder.setRequiresBatteryNotLow(false)
            builder.setPersisted(true)
        }

        val jobInfo = builder.build()
        // schedule can throw, for example when persistence is requested without the boot-completed
        // permission; the error is logged, not rethrown.
        try {
            jobScheduler.schedule(jobInfo)
        } catch (e: Exception) {
            Log.e(TAG, "scheduleJob error", e)
            e.printStackTrace()
        }
    }

    fun getImageForFlutter(imagePath: String): InputStream? {
        // AssetManager.open throws IOException for a missing asset rather than returning null.
        return assetManager?.open(imagePath)
    }
}

/**
 * Read from MainApplication on every access, so Tools stores no context of its own.
 */
val Tools.context: Context get() = MainApplication.context

val Tools.packageManager: PackageManager get() = MainApplication.context.packageManager
