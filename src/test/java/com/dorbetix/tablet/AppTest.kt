package com.dorbetix.tablet

import android.app.Application
import android.os.Looper
import androidx.core.content.FileProvider
import com.dorbetix.tablet.appService.FloatWindowService
import com.dorbetix.tablet.config.Tools
import com.dorbetix.tablet.floating.SwitchOperationGate
import com.dorbetix.tablet.plugin.FloatButtonPlugin
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Launches the app as Android does, and plays the Dart side of defaultMethChannel. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var activity: MainActivity
    val app: Application get() = RuntimeEnvironment.getApplication()

    class Reply {
        var answered = false
        var value: Any? = null
        var error: String? = null
        var notImplemented = false
    }

    @Before
    fun launch() {
        // What lives in the process outlives a test's application.
        FloatWindowService.instance = null
        FloatButtonPlugin.overlayPermissionResult = null
        Tools.instance.setShortcutTitle("")
        SwitchOperationGate.shared(app).clear()
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    fun call(method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        MethodChannel(activity.flutterEngine.dartSide, "defaultMethChannel")
            .invokeMethod(method, arguments, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    reply.answered = true
                    reply.value = result
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    reply.answered = true
                    reply.error = errorCode
                }

                override fun notImplemented() {
                    reply.answered = true
                    reply.notImplemented = true
                }
            })
        return reply
    }

    fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
