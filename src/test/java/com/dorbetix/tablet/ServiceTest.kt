/*
 * Covers FloatWindowService and the paths that start it: the channel calls that start and stop it,
 * and the window it opens. It also covers its foreground notification, and the boot broadcasts and
 * boot job that open the app and start the service two seconds later. Tools' screen and asset
 * helpers are checked last. Positions are compared with the display size minus the button's big
 * size.
 */
package com.dorbetix.tablet

import android.app.NotificationManager
import android.app.job.JobParameters
import android.content.Intent
import android.content.res.Resources
import android.view.WindowManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import com.dorbetix.tablet.appService.BootJobService
import com.dorbetix.tablet.appService.BootReceiver
import com.dorbetix.tablet.appService.FloatWindowService
import com.dorbetix.tablet.config.Tools
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

class ServiceTest : AppTest() {
    private val position get() = windows().single().layoutParams as WindowManager.LayoutParams
    private val screen get() = app.resources.displayMetrics
    private val size get() = app.resources.getDimensionPixelSize(R.dimen.float_btn_big_size)

    private fun startedService(): Intent? = shadowOf(app).nextStartedService

    @Test
    fun floatServiceStartsOnlyWithOverlayPermissionAndOnce() {
        ShadowSettings.setCanDrawOverlays(false)
        // Without overlay permission the call answers false and starts nothing.
        assertEquals(false, call("startFloatButtonService").value)
        assertNull(startedService())

        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, call("startFloatButtonService").value)
        assertEquals(FloatWindowService::class.java.name, shadowOf(app).peekNextStartedService().component!!.className)
        runStartedService()
        assertEquals(true, call("serviceIsRunning").value)
        // Once the service runs, a second start answers false.
        assertEquals(false, call("startFloatButtonService").value)
    }

    @Test
    fun startedServiceGoesForegroundAndOpensTheButtonBottomRight() {
        ShadowSettings.setCanDrawOverlays(true)
        call("startFloatButtonService")
        val controller = runStartedService()
        val service = controller.get()

        // The service runs in the foreground with the app's notification icon and a channel it
        // registered. Tapping the notification opens MainActivity.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
        assertEquals("vca_float_window_service_channel_id", notification.channelId)
        assertEquals(
            MainActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className
        )
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java))
            .notificationChannels.any { it.id == notification.channelId })

        // With no position given, the button opens at the bottom-right corner: x = widthPixels -
        // size, y = heightPixels - size.
        assertEquals(screen.widthPixels - size to screen.heightPixels - size, position.x to position.y)
        assertEquals(size, position.width)
        assertTrue(FloatWindowService.windowState.value)
        // A second start command on the running service opens no second window.
        controller.startCommand(0, 2)
        assertEquals(1, windows().size)
    }

    @Test
    fun stickyRestartWithoutAnIntentOpensTheButtonBottomRight() {
        // A null intent, as Android passes on a sticky restart, gets the same default position.
        Robolectric.buildService(FloatWindowService::class.java).create().get().onStartCommand(null, 0, 1)
        assertEquals(screen.widthPixels - size to screen.heightPixels - size, position.x to position.y)
        assertTrue(FloatWindowService.windowServiceState.value)
    }

    @Test
    fun givenPositionIsClampedToTheScreen() {
        // x 5000 lies past the right edge and clamps to widthPixels - size; y -10 clamps to 0.
        val intent = Intent(app, FloatWindowService::class.java).putExtra("x", 5000).putExtra("y", -10)
        Robolectric.buildService(FloatWindowService::class.java, intent).create().startCommand(0, 1)
        assertEquals(screen.widthPixels - size to 0, position.x to position.y)
    }

    @Test
    fun stoppingTheServiceRemovesTheWindow() {
        ShadowSettings.setCanDrawOverlays(true)
        call("startFloatButtonService")
        val controller = runStartedService()
        // The channel call only asks Android to stop the service; destroy below plays Android's
        // part.
        assertEquals(true, call("stopFloatButtonService").value)
        assertEquals(FloatWindowService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        controller.destroy()
        // Destroying removes the window and resets the static instance and the window state, so
        // serviceIsRunning turns false.
        assertTrue(windows().isEmpty())
        assertNull(FloatWindowService.instance)
        assertFalse(FloatWindowService.windowState.value)
        assertEquals(false, call("serviceIsRunning").value)
    }

    @Test
    fun bootOpensTheAppAndStartsTheFloatServiceTwoSecondsLater() {
        ShadowSettings.setCanDrawOverlays(true)
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED)) {
            app.sendBroadcast(Intent(action))
            // For each boot action, the app has been opened by the 1 s mark but the service is not
            // yet started. The next second starts it.
            idle(1000)
            assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
            assertNull(startedService())
            idle(1000)
            assertEquals(FloatWindowService::class.java.name, startedService()!!.component!!.className)
        }
    }

    @Test
    fun otherBroadcastsOnlyOpenTheAppAndARunningServiceIsNotStartedAgain() {
        ShadowSettings.setCanDrawOverlays(true)
        // Any other action opens the app but never starts the service, even after two seconds.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_USER_PRESENT))
        idle(2000)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertNull(startedService())

        call("startFloatButtonService")
        runStartedService()
        // With the service already running, a boot broadcast starts no second one.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle(2000)
        assertNull(startedService())
    }

    private fun jobParameters(): JobParameters {
        // JobParameters has no public constructor, so an instance is allocated through Unsafe
        // without running one. All its fields keep their default values.
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        return unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, JobParameters::class.java) as JobParameters
    }

    @Test
    fun bootJobOpensTheAppStartsTheFloatServiceAndFinishes() {
        ShadowSettings.setCanDrawOverlays(true)
        val job = Robolectric.buildService(BootJobService::class.java).create().get()
        // true means the job goes on after onStartJob returns, so it is not finished until the
        // delayed start has run.
        assertTrue(job.onStartJob(jobParameters()))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertFalse(shadowOf(job).isJobFinished)

        idle(2000)
        assertEquals(FloatWindowService::class.java.name, startedService()!!.component!!.className)
        // After starting the service, the job finishes without asking to be rescheduled.
        assertTrue(shadowOf(job).isJobFinished)
        assertFalse(shadowOf(job).isRescheduleNeeded)
    }

    @Test
    fun stoppedBootJobStartsNothing() {
        ShadowSettings.setCanDrawOverlays(true)
        val job = Robolectric.buildService(BootJobService::class.java).create().get()
        val parameters = jobParameters()
        job.onStartJob(parameters)
        // Stopping before the two seconds are up cancels the pending start, and the job is never
        // marked finished.
        assertTrue(job.onStopJob(parameters))
        idle(2000)
        assertNull(startedService())
        assertFalse(shadowOf(job).isJobFinished)
    }

    @Test
    fun toolsMeasureTheScreenAndOpenAssets() {
        val dm = Resources.getSystem().displayMetrics
        assertEquals(Size(dm.widthPixels.toFloat(), dm.heightPixels.toFloat()), Tools.instance.getScreenSize())
        // The centre offset subtracts the item size from the screen and halves it, using 64 by 64
        // when no size is given. For example, a 1080-pixel width with Size(100, 50) gives x =
        // (1080 - 100) / 2 = 490.
        assertEquals(Offset((dm.widthPixels - 64) / 2f, (dm.heightPixels - 64) / 2f), Tools.instance.getCentOfDeviceScreen())
        assertEquals(Offset((dm.widthPixels - 100) / 2f, (dm.heightPixels - 50) / 2f), Tools.instance.getCentOfDeviceScreen(Size(100f, 50f)))

        val bytes = Tools.instance.getImageForFlutter("images/icon.png")!!.use { it.readBytes() }
        assertArrayEquals(app.assets.open("images/icon.png").readBytes(), bytes)
        // Bytes 1 to 3 of a PNG file spell PNG, so the stream holds the raw asset.
        assertTrue(String(bytes, 1, 3) == "PNG")
        try {
            // A missing asset throws IOException rather than returning null.
            Tools.instance.getImageForFlutter("images/none.png")
            throw AssertionError("a missing asset opened")
        } catch (expected: IOException) {
        }
    }
}
