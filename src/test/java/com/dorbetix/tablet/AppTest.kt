/*
 * Base for the Robolectric tests, where each test starts from reset process-wide state and a
 * freshly launched MainActivity. It speaks to the app as Dart would through call, and plays
 * Android's service start through runStartedService. It also inspects overlay windows and moves
 * the main looper's clock. Reply records whichever of the three answers came back.
 */
package com.dorbetix.tablet

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.WindowManager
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

/** Launches the app as Android does, and plays the Dart side of defaultMethChannel. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var activity: MainActivity
    val app: Application get() = RuntimeEnvironment.getApplication()
    val gate: SwitchOperationGate get() = SwitchOperationGate.shared(app)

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
        // The localization tests expect the default title "Switch" after this reset.
        Tools.instance.setShortcutTitle("")
        gate.clear()
        // FileProvider keeps its path roots per authority, built from an earlier test's
        // application directories. Clearing that cache makes content URIs resolve against this
        // test's directories.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    fun call(method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        // Tests read the Reply right after this returns, so it holds only answers given during the
        // call. A result the app keeps for later, as requestPermission does, leaves answered false
        // until the app uses it.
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

    /** Plays Android's part: creates the service that the app started and hands it the intent. */
    fun runStartedService(): ServiceController<FloatWindowService> {
        val intent = shadowOf(app).nextStartedService
        // Creates the service with that intent and delivers one start, with flags 0 and startId 1.
        return Robolectric.buildService(FloatWindowService::class.java, intent).create().startCommand(0, 1)
    }

    /** The overlay windows that are open, leaving out the activity's own. */
    fun windows(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        .views.filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    /**
     * Advances the main looper's clock and runs the posted tasks that fall due, such as delayed
     * starts and animations.
     */
    fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
