/*
 * Drives each method of defaultMethChannel as Dart would. It checks each answer and its effect on
 * Tools, the switch gate, stored preferences and the intents Robolectric records. Several tests
 * first plant a stored value, then check that a refused call leaves it unchanged.
 */
package com.dorbetix.tablet

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.dorbetix.tablet.config.Tools
import com.dorbetix.tablet.floating.SwitchOperationState
import com.dorbetix.tablet.plugin.FloatButtonPlugin
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

class PluginTest : AppTest() {
    /**
     * Sixty seconds past the current time, computed again on each read, for expiries the gate must
     * accept.
     */
    private val future get() = System.currentTimeMillis() + 60_000L

    @Test
    fun pairSnapshotRoundTripsAndClears() {
        // Nested nulls, a Long beyond Int range and a double check that storage gives back the
        // same types, not just the same text.
        val snapshot = mapOf(
            "initialized" to true,
            "pairInfo" to mapOf("room" to "A1", "seats" to listOf(1, null, mapOf("x" to 5_000_000_000L))),
            "connectionRecoveryContext" to mapOf("token" to null, "retry" to 2.5),
        )
        assertEquals(true, call("savePersistentPairSnapshot", snapshot).value)
        assertEquals(snapshot, call("getPersistentPairSnapshot").value)

        assertEquals(true, call("clearPersistentPairSnapshot").value)
        // After clearing, the get still answers, with null, rather than failing or staying silent.
        val cleared = call("getPersistentPairSnapshot")
        assertTrue(cleared.answered)
        assertNull(cleared.value)
    }

    @Test
    fun pairSnapshotWithoutInitializedOrPairInfoIsRefusedAndKeepsTheStoredOne() {
        val stored = mapOf("initialized" to true, "pairInfo" to mapOf("room" to "A1"))
        call("savePersistentPairSnapshot", stored)
        // Each of the three refusals answers false and must not touch the snapshot saved above.
        assertEquals(false, call("savePersistentPairSnapshot", mapOf("pairInfo" to mapOf("room" to "B2"))).value)
        assertEquals(false, call("savePersistentPairSnapshot", mapOf("initialized" to true)).value)
        assertEquals(false, call("savePersistentPairSnapshot", "not a map").value)
        assertEquals(stored, call("getPersistentPairSnapshot").value)
    }

    @Test
    fun deviceIdIsTheAndroidIdUpperCased() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        // The preferred id is ignored while the ANDROID_ID is usable.
        assertEquals("A1B2C3", call("getPersistentDeviceId", mapOf("preferredDeviceId" to "other")).value)
    }

    @Test
    fun deviceIdFallsBackToThePreferredThenTheStoredThenANewUuid() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774D56D682E549C")
        // With this ANDROID_ID the trimmed, upper-cased preferred id wins. The next call, with a
        // blank preferred id, still gets ABC-1, which shows the first answer was stored.
        assertEquals("ABC-1", call("getPersistentDeviceId", mapOf("preferredDeviceId" to " abc-1 ")).value)
        assertEquals("ABC-1", call("getPersistentDeviceId", mapOf("preferredDeviceId" to "  ")).value)

        // Wiping the stored id and blanking ANDROID_ID leaves only the generated fallback. That
        // fallback is a 36-character upper-case UUID, which later calls get back, even with an
        // empty map.
        app.getSharedPreferences("vca_persistent_device_id", 0).edit().clear().commit()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, " ")
        val uuid = call("getPersistentDeviceId").value as String
        assertEquals(uuid.uppercase(), uuid)
        assertEquals(36, uuid.length)
        assertEquals(uuid, call("getPersistentDeviceId", emptyMap<String, Any>()).value)
    }

    @Test
    fun overlayPermissionIsCheckedAndTheRequestIsAnsweredWhenTheUserComesBack() {
        ShadowSettings.setCanDrawOverlays(false)
        assertEquals(false, call("checkPermission").value)

        // The call opens the system overlay settings for this package, with the request code
        // MainActivity checks, and holds its answer.
        val request = call("requestPermission")
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.intent.action)
        assertEquals(Uri.parse("package:com.dorbetix.tablet"), started.intent.data)
        assertEquals(Tools.OverlayPermissionCode, started.requestCode)
        assertFalse(request.answered)

        ShadowSettings.setCanDrawOverlays(true)
        // Even a cancelled result answers with the permission state at return time, and the
        // pending result is released.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertEquals(true, request.value)
        assertNull(FloatButtonPlugin.overlayPermissionResult)
        assertEquals(true, call("checkPermission").value)
    }

    @Test
    fun receivedSwitchItemsAreSortedFilteredAndSaved() {
        // The non-map is skipped, the disabled item is dropped and the rest are ordered by sort.
        // So A (sort 1) comes before B (sort 2), and B keeps its Long id.
        val items = listOf(
            mapOf("appPath" to "/apps/B.apk", "sort" to 2, "id" to 7L),
            "not a map",
            mapOf("appPath" to "/apps/Off.apk", "sort" to 0, "enable" to false),
            mapOf("appPath" to "/apps/A.apk", "sort" to 1, "appTitle" to "Room A"),
        )
        assertEquals(true, call("receiveSwitchItems", items).value)

        val setting = Tools.instance.getSetting()
        assertEquals(listOf("/apps/A.apk", "/apps/B.apk"), setting.map { it.appPath })
        assertEquals(7L, setting[1].id)
        assertEquals(setting, Tools.instance.getSavedItemSetting())
        (app as MainApplication).onCreate()
        assertEquals(setting, Tools.instance.getSetting())

        // A fractional sort fails the whole call with RECEIVE_SWITCH_ITEMS_ERROR, and the earlier
        // list stays.
        val decimal = call("receiveSwitchItems", listOf(mapOf("appPath" to "/apps/C.apk", "sort" to 1.5)))
        assertEquals("RECEIVE_SWITCH_ITEMS_ERROR", decimal.error)
        assertEquals(setting, Tools.instance.getSetting())
    }

    @Test
    fun switchOperationStateIsSetAndCleared() {
        val expires = future
        val switching = mapOf("isSwitching" to true, "appPath" to "/apps/A.apk", "appName" to "A", "message" to "wait")
        assertEquals(true, call("updateSwitchOperationState", switching + ("expiresAtEpochMillis" to expires)).value)
        // All four fields land in the gate's state, and isSwitching false then empties it.
        assertEquals(SwitchOperationState("/apps/A.apk", "A", "wait", expires), gate.current())

        assertEquals(true, call("updateSwitchOperationState", mapOf("isSwitching" to false)).value)
        assertNull(gate.current())
    }

    @Test
    fun switchOperationStateTakesAnIntExpiryAndRefusesABlankPathOrNonPositiveExpiry() {
        val held = SwitchOperationState("/apps/A.apk", "A", "", future)
        gate.update(held)
        val switching = mapOf("isSwitching" to true, "appPath" to "/apps/B.apk")
        // Refused in turn are an expiry of 0, no expiry at all and a blank path. Each answers
        // false, and the held state survives.
        assertEquals(false, call("updateSwitchOperationState", switching + ("expiresAtEpochMillis" to 0)).value)
        assertEquals(false, call("updateSwitchOperationState", switching).value)
        assertEquals(false, call("updateSwitchOperationState", mapOf("isSwitching" to true, "appPath" to " ", "expiresAtEpochMillis" to future)).value)
        assertEquals(held, gate.current())

        // An Int expiry, here Int.MAX_VALUE, is accepted as well as a Long.
        assertEquals(true, call("updateSwitchOperationState", switching + ("expiresAtEpochMillis" to Int.MAX_VALUE)).value)
    }

    @Test
    fun localizationSetsTheShortcutTitleAndIgnoresABlankOne() {
        assertEquals("Switch", Tools.instance.getShortcutTitle())
        assertEquals(true, call("updateFloatButtonLocalization", mapOf("shortcutTitle" to "Wechseln")).value)
        // A blank or missing title still answers true but keeps the last title set.
        assertEquals(true, call("updateFloatButtonLocalization", mapOf("shortcutTitle" to " ")).value)
        assertEquals(true, call("updateFloatButtonLocalization").value)
        assertEquals("Wechseln", Tools.instance.getShortcutTitle())
    }

    @Test
    fun installApkStartsTheInstallerWithAProviderUri() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val apk = File(app.filesDir, "update.apk").apply { writeText("apk") }
        assertEquals(mapOf("success" to true), call("installApk", mapOf("filePath" to apk.path)).value)

        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The file under filesDir is shared through the app's FileProvider under its files root,
        // with read access granted to the installer.
        assertEquals("content://com.dorbetix.tablet.fileProvider/files/update.apk", intent.data.toString())
        assertNotEquals(0, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun installApkReportsBadArgumentsAMissingFileAndAMissingPermission() {
        // Checked in order: arguments that are not a map, no filePath, a file that does not exist,
        // then no install permission. The last answers needPermission and starts nothing.
        assertEquals(mapOf("success" to false, "error" to "Invalid arguments"), call("installApk", "x").value)
        assertEquals(mapOf("success" to false, "error" to "File path is required"), call("installApk", emptyMap<String, Any>()).value)
        val missing = File(app.filesDir, "none.apk").path
        assertEquals(mapOf("success" to false, "error" to "APK file not found: $missing"), call("installApk", mapOf("filePath" to missing)).value)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val apk = File(app.filesDir, "update.apk").apply { writeText("apk") }
        assertEquals(
            mapOf("success" to false, "error" to "PERMISSION_DENIED", "needPermission" to true),
            call("installApk", mapOf("filePath" to apk.path)).value
        )
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun logExportIsSharedThroughAChooser() {
        val zip = File(app.cacheDir, "logs.zip").apply { writeText("zip") }
        // Surrounding spaces in the path are trimmed before the file is looked up.
        assertEquals(true, call("presentLogExport", mapOf("filePath" to " ${zip.path} ")).value)

        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps an ACTION_SEND of type application/zip whose stream is a content URI
        // under the cache root.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/zip", send.type)
        assertEquals(
            Uri.parse("content://com.dorbetix.tablet.fileProvider/cache/logs.zip"),
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        )
    }

    @Test
    fun logExportOfABlankOrMissingPathIsAnError() {
        assertEquals("LOG_EXPORT_ERROR", call("presentLogExport", mapOf("filePath" to " ")).error)
        // Both a blank path and a path with no file answer with the error code, not with false.
        assertEquals("LOG_EXPORT_ERROR", call("presentLogExport", mapOf("filePath" to "/none/logs.zip")).error)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // Names the channel does not know get notImplemented rather than an error.
        assertTrue(call("noSuchMethod").notImplemented)
    }

    @Test
    fun appTitleReachesTheDartSide() {
        var received: Pair<String, Any?>? = null
        MethodChannel(activity.flutterEngine.dartSide, "defaultMethChannel").setMethodCallHandler(
            object : MethodChannel.MethodCallHandler {
                override fun onMethodCall(call: io.flutter.plugin.common.MethodCall, result: MethodChannel.Result) {
                    // Records the native-to-Dart call as it arrives on the same channel.
                    received = call.method to call.arguments
                }
            })
        FloatButtonPlugin.instance.sendAppTitleToFlutter("Room A")
        assertEquals("nativeToFlutter" to "Room A", received)
    }
}
