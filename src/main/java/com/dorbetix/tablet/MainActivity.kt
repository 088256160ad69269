/*
 * Hosts the Flutter UI and registers FloatButtonPlugin on its engine. It schedules a job through
 * Tools at creation and hands the overlay permission result back to the pending Dart call.
 */
package com.dorbetix.tablet

import android.content.Intent
import android.os.Bundle
import com.dorbetix.tablet.config.Tools
import com.dorbetix.tablet.plugin.FloatButtonPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // This is set before super.onCreate, which runs configureFlutterEngine, so code reached
        // from there already finds instance.
        instance = this
        super.onCreate(savedInstanceState)
        Tools.instance.scheduleJob()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(FloatButtonPlugin())
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Tools.OverlayPermissionCode) {
            // This answers with the permission state at this moment, whatever resultCode says.
            // Nulling it afterwards keeps a second result from answering the same call twice.
            FloatButtonPlugin.overlayPermissionResult?.success(Tools.instance.canDrawOverlays())
            FloatButtonPlugin.overlayPermissionResult = null
        }
    }

    companion object {
        lateinit var instance: MainActivity
    }
}
