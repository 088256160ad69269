/*
 * Bridges a Flutter app to Android over one named method channel and one event channel.
 * onMethodCall dispatches Dart calls by name to floating-button service control, overlay
 * permission, switch-item settings, a switch-operation gate, APK install, log sharing, a device ID
 * and a pairing snapshot. The device ID and the snapshot are kept in private SharedPreferences.
 * The snapshot is stored as one JSON string, which the recursive helpers convert to and from
 * nested maps and lists. A single eagerly created companion instance holds the channels set in
 * onAttachedToEngine, and a pending overlay-permission result is parked in the companion rather
 * than answered at once.
 */
package com.dorbetix.tablet.plugin

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import com.dorbetix.tablet.MainActivity
import com.dorbetix.tablet.config.Tools
import com.dorbetix.tablet.floating.AndroidWindow
import com.dorbetix.tablet.floating.SwitchOperationGate
import com.dorbetix.tablet.floating.SwitchOperationState
import com.dorbetix.tablet.modle.SwitchItem
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves as both the method handler and the stream handler for the channels it registers; the
 * lateinit fields must be set by onAttachedToEngine before any call touches them.
 */
class FloatButtonPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel
    private lateinit var applicationContext: Context
    /**
     * Holds the sink of the current Dart listener between onListen and onCancel, and is null when
     * nobody listens.
     */
    private var eventSink: EventChannel.EventSink? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        applicationContext = binding.applicationContext
        // The channels are stored on the shared companion instance rather than on the receiver, so
        // code that reaches the plugin through FloatButtonPlugin.instance, such as
        // sendAppTitleToFlutter, uses the channels of the most recent attachment; the handlers
        // registered are this object.
        FloatButtonPlugin.instance.methodChannel = MethodChannel(
            binding.binaryMessenger,
            FloatButtonPlugin.methodChannelName
        )
        FloatButtonPlugin.instance.methodChannel.setMethodCallHandler(this)

        FloatButtonPlugin.instance.eventChannel = EventChannel(
            binding.binaryMessenger,
            FloatButtonPlugin.eventChannelName
        )
        FloatButtonPlugin.instance.eventChannel.setStreamHandler(this)
    }

    /**
     * Only logs; the channels and handlers stay registered.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Log.d(TAG, "onDetachedFromEngine: ")
    }


    @SuppressLint("HardwareIds")
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.d(TAG, "接收到从flutter发来的数据：" + call.method)
        // Each branch answers result once with success, error or notImplemented; unknown names
        // fall through to notImplemented.
        when (call.method) {
            "clearPersistentPairSnapshot" -> {
                result.success(clearPersistentPairSnapshot())
            }

            "savePersistentPairSnapshot" -> {
                result.success(savePersistentPairSnapshot(call.arguments))
            }

            "getPersistentPairSnapshot" -> {
                result.success(getPersistentPairSnapshot())
            }

            "requestPermission" -> {
                // The result is parked in the companion slot instead of being answered here; a
                // second request made before it is answered replaces the first.
                FloatButtonPlugin.overlayPermissionResult = result
                Tools.instance.requestPermission(MainActivity.instance)
            }

            "checkPermission" -> {
                result.success(Tools.instance.canDrawOverlays())
            }

            "startFloatButtonService" -> {
                // Answers false without starting anything if the service already runs, otherwise
                // whatever the start call returns.
                result.success(
                    if (!Tools.instance.serviceIsRunning()) {
                        Tools.instance.startFloatButtonService(MainActivity.instance)
                    } else {
                        false
                    }
                )
            }

            "stopFloatButtonService" -> {
                result.success(Tools.instance.stopFloatButtonService(MainActivity.instance))
            }

            "serviceIsRunning" -> {
                result.success(Tools.instance.serviceIsRunning())
            }

            "setFloatItemData" -> {
            }

            "receiveSwitchItems" -> {
                // Any exception, including an unsupported value type, is caught below and answered
                // as RECEIVE_SWITCH_ITEMS_ERROR, and in that case setSetting is not called.
                try {
                    val itemList = mutableListOf<SwitchItem>()
                    // A non-list argument is only logged, yet the call still answers true.
                    val list = call.arguments as? List<*>
                    if (list != null) {
                        for (item in list) {
                            if (item is Map<*, *>) {
                                @Suppress("UNCHECKED_CAST")
                                val dartMap = (item as Map<String, Any>)
                                    .mapValues {
                                        // Only Int, String, Boolean and Long values pass. Any
                                        // other value, including a Double, a null or a nested
                                        // collection, throws and abandons the whole list, not just
                                        // that item, and the call is answered with an error.
                                        when (val value = it.value) {
                                            is Int, is String, is Boolean, is Long -> value
                                            else -> throw IllegalArgumentException("Unsupported type: ${value?.javaClass}")
                                        }
                                    }

                                val switchItem = SwitchItem(dartMap)
                                itemList.add(switchItem)
                            } else {
                                Log.e(TAG, "Item is not a Map: $item")
                            }
                        }
                        // Items are ordered by sort before disabled ones are dropped; sortBy is
                        // stable, so equal sort values keep their Dart order. For example, sort
                        // values 3, 1, 2 with the item of sort 1 disabled end as 2, 3.
                        if (itemList.count() > 1) {
                            itemList.sortBy { it.sort }
                        }
                        //不可用的移除掉
                        itemList.removeAll { !it.enable }
                        // Replaces the stored setting with the filtered list, which is empty if
                        // every item was disabled or skipped.
                        Tools.instance.setSetting(itemList)
                    } else {
                        Log.e(
                            TAG,
                            "call.arguments is not a List: ${call.arguments}"
                        )
                    }
                    result.success(true)
                } catch (e: Exception) {
                    Log.e(TAG, "receiveSwitchItems error: ${e.message}")
                    result.error("RECEIVE_SWITCH_ITEMS_ERROR", e.message, null)
                }
            }

            "getPersistentDeviceId" -> {
                // preferredDeviceId is read from a map argument; a missing map, a missing key or a
                // non-string value passes null.
                result.success(
                    this.getPersistentDeviceId(
                        (call.arguments as? Map<*, *>)?.get("preferredDeviceId") as? String
                    )
                )
            }

            "hasInstallPackages" -> {
            }

            "installApk" -> {
                // installApk returns failure maps for bad arguments, a missing file or a missing
                // permission, and catches launch errors itself, so these handlers only see
                // exceptions thrown outside its inner try.
                try {
                    val installResult = installApk(call.arguments)
                    result.success(installResult)
                } catch (e: SecurityException) {
                    result.error(
                        "INSTALL_PERMISSION_DENIED",
                        e.message,
                        null
                    )
                } catch (e: IllegalArgumentException) {
                    result.error(
                        "APK_NOT_FOUND",
                        e.message,
                        null
                    )
                } catch (e: Exception) {
                    result.error(
                        "INSTALL_APK_ERROR",
                        e.message,
                        null
                    )
                }
            }

            "updateSwitchOperationState" -> {
                val gate = SwitchOperationGate.shared(applicationContext)
                // Only a Boolean true starts a switch; null, false or a missing key clears the
                // gate and answers true.
                val isSwitching = call.argument<Boolean>("isSwitching") == true
                if (!isSwitching) {
                    gate.clear()
                    result.success(true)
                } else {
                    val appPath = call.argument<String>("appPath") ?: ""
                    val appName = call.argument<String>("appName") ?: ""
                    val message = call.argument<String>("message") ?: ""
                    // Dart may send the time as Int or Long, so it is read as Number and widened;
                    // for example, 1700000000000 stays that value, while a missing key becomes 0.
                    val expiresAtEpochMillis = (call.argument<Number>("expiresAtEpochMillis"))?.toLong() ?: 0L
                    // A blank path or a non-positive expiry answers false and leaves the gate
                    // unchanged.
                    if (appPath.isBlank() || expiresAtEpochMillis <= 0L) {
                        result.success(false)
                    } else {
                        gate.update(
                            SwitchOperationState(
                                appPath = appPath,
                                appName = appName,
                                message = message,
                                expiresAtEpochMillis = expiresAtEpochMillis,
                            )
                        )
                        result.success(true)
                    }
                }
            }

            "updateFloatButtonLocalization" -> {
                val title = call.argument<String>("shortcutTitle")
                // A null or blank title is ignored, yet the call still answers true.
                if (!title.isNullOrBlank()) {
                    Tools.instance.setShortcutTitle(title)
                    // Refresh the title on the live floating window, if any.
                    AndroidWindow.getInstance()?.updateShortcutTitle()
                }
                result.success(true)
            }

            "presentLogExport" -> {
                try {
                    // Failed preconditions in presentLogExport throw IllegalArgumentException,
                    // which this handler reports as LOG_EXPORT_ERROR.
                    val presented = presentLogExport(call.argument<String>("filePath"))
                    result.success(presented)
                } catch (error: Exception) {
                    Log.e(TAG, "presentLogExport error: ${error.message}", error)
                    result.error("LOG_EXPORT_ERROR", error.message, null)
                }
            }

            else -> {
                result.notImplemented()
            }
        }

    }

    /**
     * Shares an existing file through the system chooser and returns true once the chooser is
     * started; it never returns false, because failures are thrown instead.
     */
    private fun presentLogExport(filePath: String?): Boolean {
        val sanitizedPath = filePath?.trim().orEmpty()
        require(sanitizedPath.isNotBlank()) { "Log export path is empty." }

        val file = File(sanitizedPath)
        require(file.exists() && file.isFile) { "Log export file does not exist." }

        // The authority must match a FileProvider declared by the app, and getUriForFile throws
        // IllegalArgumentException if the file lies outside that provider's configured paths.
        val authority = "${applicationContext.packageName}.fileProvider"
        val uri = FileProvider.getUriForFile(applicationContext, authority, file)

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Grants the receiving app read access to the content URI, since the file itself stays
            // private.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(shareIntent, null).apply {
            // Needed because the activity is started from the application context, which is not an
            // activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        applicationContext.startActivity(chooser)
        return true
    }

    /**
     * Resolution order is a usable ANDROID_ID, then a non-blank preferred id (which is also
     * saved), then a previously saved fallback, then a new random UUID that is saved; every result
     * is upper-cased.
     */
    private fun getPersistentDeviceId(preferredDeviceId: String?): String {
        val androidId =
            Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)

        // A null or blank value, or one fixed value compared case-insensitively, is rejected so
        // that the stored fallback path is used instead.
        if (!androidId.isNullOrBlank() && androidId.lowercase(Locale.US) != "9774d56d682e549c") {
            return androidId.uppercase(Locale.US)
        }

        val prefs = applicationContext.getSharedPreferences(
            "vca_persistent_device_id",
            Context.MODE_PRIVATE
        )
        val preferred = preferredDeviceId?.trim().orEmpty()
        if (preferred.isNotEmpty()) {
            val normalized = preferred.uppercase(Locale.US)
            // A supplied preferred id overwrites any earlier fallback, so later calls without one
            // return it; for example, " ab12 " is stored and returned as "AB12".
            prefs.edit().putString("fallback_uuid", normalized).apply()
            return normalized
        }

        val existingFallback = prefs.getString("fallback_uuid", null)
        if (!existingFallback.isNullOrBlank()) {
            return existingFallback.uppercase(Locale.US)
        }

        val fallback = UUID.randomUUID().toString().uppercase(Locale.US)
        // apply writes asynchronously, so the id is returned before the write reaches storage.
        prefs.edit().putString("fallback_uuid", fallback).apply()
        return fallback
    }

    /**
     * Returns null when nothing is stored or the stored text is not a valid JSON object; otherwise
     * nested objects and arrays come back as maps and lists.
     */
    private fun getPersistentPairSnapshot(): Map<String, Any?>? {
        val prefs = applicationContext.getSharedPreferences(
            "vca_persistent_pair_snapshot",
            Context.MODE_PRIVATE
        )
        val rawJson = prefs.getString("snapshot_json", null) ?: return null

        return try {
            jsonObjectToMap(JSONObject(rawJson))
        } catch (error: Exception) {
            Log.e(
                TAG,
                "getPersistentPairSnapshot parse error: ${error.message}"
            )
            null
        }
    }

    private fun savePersistentPairSnapshot(arguments: Any?): Boolean {
        // Nothing is written unless initialized is exactly Boolean true and pairInfo is a map; in
        // those cases the call answers false and keeps any earlier snapshot.
        val payload = arguments as? Map<*, *> ?: return false
        val initialized = payload["initialized"] == true
        if (!initialized) return false

        val pairInfo = payload["pairInfo"] as? Map<*, *> ?: return false

        return try {
            // The whole snapshot is rebuilt on each save, so leaving out connectionRecoveryContext
            // drops one saved earlier.
            val snapshot = JSONObject().apply {
                put("initialized", true)
                // pairInfo is normalized first, so keys become strings and nested maps and lists
                // become plain collections before JSONObject wraps them.
                put("pairInfo", JSONObject(normalizeMapForJson(pairInfo)))

                val recovery = payload["connectionRecoveryContext"] as? Map<*, *>
                if (recovery != null) {
                    put("connectionRecoveryContext", JSONObject(normalizeMapForJson(recovery)))
                }
            }

            val prefs = applicationContext.getSharedPreferences(
                "vca_persistent_pair_snapshot",
                Context.MODE_PRIVATE
            )
            prefs.edit().putString("snapshot_json", snapshot.toString()).apply()
            true
        } catch (error: Exception) {
            Log.e(
                TAG,
                "savePersistentPairSnapshot error: ${error.message}"
            )
            false
        }
    }

    private fun clearPersistentPairSnapshot(): Boolean {
        // Removing a key that is absent still succeeds and answers true.
        return try {
            applicationContext.getSharedPreferences(
                "vca_persistent_pair_snapshot",
                Context.MODE_PRIVATE
            ).edit().remove("snapshot_json").apply()
            true
        } catch (error: Exception) {
            Log.e(
                TAG,
                "clearPersistentPairSnapshot error: ${error.message}"
            )
            false
        }
    }

    /**
     * Reports the outcome as a map with success and, on failure, an error; a missing install
     * permission also sets needPermission so Dart can tell that case apart.
     */
    private fun installApk(arguments: Any?): Map<String, Any> {
        val arguments = arguments as? Map<*, *> ?: return mapOf(
            "success" to false,
            "error" to "Invalid arguments"
        )
        val filePath = arguments["filePath"] as? String ?: return mapOf(
            "success" to false,
            "error" to "File path is required"
        )

        val file = File(filePath)
        if (!file.exists()) {
            return mapOf(
                "success" to false,
                "error" to "APK file not found: $filePath"
            )
        }

        // Android 8.0+ needs the permission to install unknown apps
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val packageManager = applicationContext.packageManager
            // Returns before launching anything, so the caller must obtain the permission and call
            // again.
            if (!packageManager.canRequestPackageInstalls()) {
                return mapOf(
                    "success" to false,
                    "error" to "PERMISSION_DENIED",
                    "needPermission" to true
                )
            }
        }

        return try {
            val authority = "${applicationContext.packageName}.fileProvider"
            val uri = FileProvider.getUriForFile(applicationContext, authority, file)

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            applicationContext.startActivity(intent)
            mapOf("success" to true)
        } catch (e: Exception) {
            Log.e(TAG, "installApk error: ${e.message}")
            mapOf("success" to false, "error" to (e.message ?: "Unknown error"))
        }
    }

    /**
     * Converts every key with toString, so a key 1 becomes "1"; keys that stringify to the same
     * text collapse into the last one.
     */
    private fun normalizeMapForJson(map: Map<*, *>): MutableMap<String, Any?> {
        return map.entries.associate { (key, value) ->
            key.toString() to normalizeValueForJson(value)
        }.toMutableMap()
    }

    /**
     * Recurses only into maps and lists; other values, including null, are returned unchanged.
     */
    private fun normalizeValueForJson(value: Any?): Any? {
        return when (value) {
            is Map<*, *> -> normalizeMapForJson(value)
            is List<*> -> value.map { normalizeValueForJson(it) }
            else -> value
        }
    }

    /**
     * Reverses the snapshot encoding: nested JSONObject and JSONArray values become maps and
     * lists, and JSONObject.NULL becomes Kotlin null, so the result can go back to Dart as plain
     * collections.
     */
    private fun jsonObjectToMap(jsonObject: JSONObject): Map<String, Any?> {
        val result = mutableMapOf<String, Any?>()
        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = jsonObject.get(key)
            result[key] = when (value) {
                is JSONObject -> jsonObjectToMap(value)
                is JSONArray -> jsonArrayToList(value)
                JSONObject.NULL -> null
                else -> value
            }
        }
        return result
    }

    private fun jsonArrayToList(jsonArray: JSONArray): List<Any?> {
        // Keeps element order by walking indexes 0 until length; an empty array gives an empty
        // list.
        return (0 until jsonArray.length()).map { index ->
            when (val value = jsonArray.get(index)) {
                is JSONObject -> jsonObjectToMap(value)
                is JSONArray -> jsonArrayToList(value)
                JSONObject.NULL -> null
                else -> value
            }
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }


    /**
     * Calls nativeToFlutter with the title as its argument; the lateinit methodChannel on this
     * object must already be set, otherwise accessing it throws.
     */
    fun sendAppTitleToFlutter(title: String) {
        methodChannel.invokeMethod("nativeToFlutter", title)
    }

    companion object {
        /**
         * Created eagerly when the class loads; onAttachedToEngine stores its channels here.
         */
        val instance: FloatButtonPlugin = FloatButtonPlugin()
        var overlayPermissionResult: MethodChannel.Result? = null

        /**
         * Dart must use these same channel names for its calls and events to arrive.
         */
        const val methodChannelName = "defaultMethChannel"
        const val eventChannelName = "defaultEventChannel"
        const val TAG = "FloatButtonPlugin"

    }

}
