/*
 * Opens the floating button at (100, 500) before each test and works it with finger events, as a
 * user would. Taps open and close the item panel, drags move the button and let it snap to an
 * edge, and item taps go through the switch gate. The qualifiers fix the screen at 800 by 1280 dp
 * at mdpi, which is one pixel per dp, so positions are exact pixels.
 */
package com.dorbetix.tablet

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorbetix.tablet.appService.FloatWindowService
import com.dorbetix.tablet.floating.widget.MaxHeightCardView
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "w800dp-h1280dp-mdpi")
class WindowTest : AppTest() {
    private val root get() = windows().single()
    private val params get() = root.layoutParams as WindowManager.LayoutParams
    /**
     * The panel fills the screen while it is open; the button alone uses a 64 by 64 window.
     */
    private val full get() = params.width == WindowManager.LayoutParams.MATCH_PARENT
    private val button get() = root.findViewById<View>(R.id.float_widow_btn)
    private val rows get() = root.findViewById<RecyclerView>(R.id.float_window_big_list).let { list -> List(list.childCount) { list.getChildAt(it) } }

    @Before
    fun openButton() {
        val intent = Intent(app, FloatWindowService::class.java).putExtra("x", 100).putExtra("y", 500)
        Robolectric.buildService(FloatWindowService::class.java, intent).create().startCommand(0, 1)
        // Runs the work posted during start, so the window is laid out before a test touches it.
        idle(0)
    }

    /** A finger at a point of the screen; the window sees it relative to its own corner. */
    private fun touch(action: Int, x: Int, y: Int) {
        val event = MotionEvent.obtain(0, 0, action, x.toFloat(), y.toFloat(), 0)
        // Shifts screen coordinates into the window's own. With the window at (100, 500), a finger
        // at (132, 532) arrives at (32, 32).
        event.offsetLocation(-params.x.toFloat(), -params.y.toFloat())
        root.dispatchTouchEvent(event)
    }

    /**
     * By default this is the point 32 pixels in from the window corner, inside the 64-pixel
     * button.
     */
    private fun tap(x: Int = params.x + 32, y: Int = params.y + 32) {
        touch(MotionEvent.ACTION_DOWN, x, y)
        touch(MotionEvent.ACTION_UP, x, y)
        idle(0)
    }

    private fun tapRow(index: Int) {
        val at = IntArray(2).also { rows[index].getLocationInWindow(it) }
        // Five pixels inside the row, converted back to screen coordinates for touch.
        tap(params.x + at[0] + 5, params.y + at[1] + 5)
    }

    /** A finger that lands on the button and moves it; a long move leaves the button's bounds. */
    private fun drag(toX: Int, toY: Int, settle: Boolean = true) {
        val x = params.x + 32
        val y = params.y + 32
        touch(MotionEvent.ACTION_DOWN, x, y)
        // A first move at the landing point comes before the real one. The window must then follow
        // the finger exactly, before any snapping.
        touch(MotionEvent.ACTION_MOVE, x, y)
        touch(MotionEvent.ACTION_MOVE, toX + 32, toY + 32)
        assertEquals(toX to toY, params.x to params.y)
        touch(MotionEvent.ACTION_UP, toX + 32, toY + 32)
        if (settle) idle(300)
    }

    private fun openPanel(vararg items: Map<String, Any>) {
        call("receiveSwitchItems", items.toList())
        tap()
        assertTrue(full)
    }

    private fun notice(): String? = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(1002)?.extras?.getString(Notification.EXTRA_TEXT)

    @Test
    fun tapOpensThePanelListingTheItemsAndATapOnThePanelClosesIt() {
        openPanel(mapOf("appPath" to "/apps/Board.apk", "sort" to 2), mapOf("appPath" to "/apps/A.apk", "appTitle" to "Room A", "sort" to 1))
        assertEquals(View.GONE, button.visibility)
        val card = root.findViewById<MaxHeightCardView>(R.id.cardView)
        assertEquals(View.VISIBLE, card.visibility)
        assertEquals(768, card.maxHeight)
        // In a parent that leaves the height open, the card still measures to its rows.
        val height = card.height
        card.measure(View.MeasureSpec.makeMeasureSpec(card.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        assertTrue(height > 0)
        assertEquals(height, card.measuredHeight)
        // Rows follow sort, so Room A (sort 1) sits above Board (sort 2). An item without appTitle
        // shows its file name without .apk.
        assertEquals(listOf("Room A", "Board"), rows.map { it.findViewById<TextView>(R.id.item_text).text.toString() })
        assertEquals(1, root.findViewById<RecyclerView>(R.id.float_window_big_list).itemDecorationCount)

        // A tap 10 pixels in from the corner closes the panel. After 200 ms the window is back to
        // the 64-pixel button.
        tap(params.x + 10, params.y + 10)
        idle(200)
        assertEquals(64 to 64, params.width to params.height)
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals(View.GONE, root.findViewById<View>(R.id.cardView).visibility)
    }

    @Test
    fun iconsAreDecodedFromBase64DataUrisAndGzip() {
        val png = app.assets.open("images/icon.png").readBytes()
        val gzip = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(png) } }.toByteArray()
        // Plain Base64 with line breaks, a data URI and gzip-compressed bytes in Base64 each
        // decode to the 24-pixel icon. A blank string and a non-Base64 string give no image.
        val icons = listOf(
            Base64.encodeToString(png, Base64.DEFAULT),
            "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP),
            Base64.encodeToString(gzip, Base64.DEFAULT),
            " ",
            "not base64 !",
        )
        openPanel(*icons.mapIndexed { i, icon -> mapOf("appPath" to "/apps/$i.apk", "sort" to i, "appIconRawData" to icon) }.toTypedArray())
        val bitmaps = rows.map { (it.findViewById<ImageView>(R.id.item_icon).drawable as BitmapDrawable?)?.bitmap }
        assertEquals(listOf(24, 24, 24, null, null), bitmaps.map { it?.width })
    }

    @Test
    fun dragMovesTheButtonSnapsItToTheNearerSideAndItFadesWhenIdle() {
        drag(200, 600)
        // The button centre at x 232 is in the left half of the 800-pixel screen, so it snaps to x
        // 0 and keeps its y.
        assertEquals(0 to 600, params.x to params.y)
        assertFalse(full)

        // After 2.5 s without a touch the button fades to half alpha. A finger on it restores full
        // alpha, and the tap still opens the panel.
        idle(2500)
        assertEquals(0.5f, button.alpha)
        touch(MotionEvent.ACTION_DOWN, params.x + 32, params.y + 32)
        assertEquals(1f, button.alpha)
        touch(MotionEvent.ACTION_UP, params.x + 32, params.y + 32)
        idle(0)
        assertTrue(full)
    }

    @Test
    fun releaseNearTheTopOrBottomSnapsVerticallyElseToTheSide() {
        drag(300, 100)
        // Released near the top, the button snaps to y 0 and keeps its x; near the bottom, it
        // snaps to y 1280. In the middle band it goes to a side, here the right at 800 - 64 = 736,
        // since its centre at 532 is past 400.
        assertEquals(300 to 0, params.x to params.y)
        drag(300, 1100)
        assertEquals(300 to 1280, params.x to params.y)
        drag(500, 600)
        assertEquals(736 to 600, params.x to params.y)
    }

    @Test
    fun tapOpensWithinTenPixelsOfTheRestingPlaceOrFromTheRightEdge() {
        drag(200, 600)
        // The button rests at x 0. A release 15 pixels away counts as a move and opens nothing,
        // while one 5 pixels away counts as a tap.
        drag(15, 600)
        assertFalse(full)
        drag(5, 600)
        assertTrue(full)

        tap(params.x + 10, params.y + 10)
        idle(200)
        drag(500, 600)
        // After the button has rested at the right edge, a tap during an unsettled drag still
        // opens the panel.
        drag(300, 300, settle = false)
        tap()
        assertTrue(full)
    }

    @Test
    fun tapOnAnItemTakesTheGateOpensTheSwitchLinkAndClosesThePanel() {
        openPanel(mapOf("appPath" to "/apps/A.apk", "appTitle" to "Room A"))
        tapRow(0)
        val intent = shadowOf(app).nextStartedActivity
        // The link is opened from outside an activity, so NEW_TASK is set. The gate records the
        // item's path and title before the panel closes.
        assertEquals("vca://dorbetix.com/switch?appPath=/apps/A.apk", intent.dataString)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals("/apps/A.apk" to "Room A", gate.current()!!.let { it.appPath to it.appName })
        idle(200)
        assertFalse(full)
    }

    @Test
    fun whileTheGateIsHeldTheTapOnlyClosesThePanelAndNotifies() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        openPanel(mapOf("appPath" to "/apps/A.apk", "appTitle" to "Room A"), mapOf("appPath" to "/apps/B.apk", "sort" to 1))
        tapRow(0)
        shadowOf(app).clearNextStartedActivities()
        idle(200)
        tap()
        // With the gate still held by Room A, tapping row B starts nothing, closes the panel and
        // posts a notice naming Room A.
        tapRow(1)
        idle(200)
        assertFalse(full)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("Switching to Room A, please wait", notice())

        // A state set from Dart replaces the holder, so the next notice names Room C.
        call("updateSwitchOperationState", mapOf("isSwitching" to true, "appPath" to "/apps/C.apk", "appName" to "Room C", "message" to "", "expiresAtEpochMillis" to System.currentTimeMillis() + 60_000))
        tap()
        tapRow(1)
        assertEquals("Switching to Room C, please wait", notice())
    }

    @Test
    fun gateIsClearedWhenNoAppOpensTheLink() {
        // Makes startActivity fail when no activity resolves the link; that failure must release
        // the gate.
        shadowOf(app).checkActivities(true)
        openPanel(mapOf("appPath" to "/apps/A.apk"))
        tapRow(0)
        assertNull(gate.current())
    }

    @Test
    fun localizationChangesTheLiveTitleAndItStaysThroughThePanel() {
        val title = { root.findViewById<TextView>(R.id.textView).text.toString() }
        assertEquals("Switch", title())
        call("updateFloatButtonLocalization", mapOf("shortcutTitle" to "Wechseln"))
        assertEquals("Wechseln", title())
        openPanel()
        tap(params.x + 10, params.y + 10)
        idle(200)
        // The title set while the button was shown survives opening and closing the panel.
        assertEquals("Wechseln", title())
    }
}
