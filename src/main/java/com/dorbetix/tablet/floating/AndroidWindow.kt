/*
 * Runs a floating overlay from a service that switches between a small draggable button and a
 * full-screen panel listing setting items. open() adds the button window and reads the display
 * metrics that every later clamp, snap and animation uses, so it must run before any other call.
 * Touch events drive the press visuals and dragging, and dragEnd snaps the button to an edge. Taps
 * reach the click listener, which uses fullWindow and prePosition to choose between opening,
 * closing and only recording the position. Each switch removes the root view, inflates a new one
 * and re-adds it with the shared layoutParams.
 */
package com.dorbetix.tablet.floating

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Service
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorbetix.tablet.MainApplication
import com.dorbetix.tablet.R
import com.dorbetix.tablet.appService.FloatWindowService
import com.dorbetix.tablet.config.Tools
import com.dorbetix.tablet.floating.widget.LiquidGlassButtonView
import com.dorbetix.tablet.floating.widget.MaxHeightCardView
import com.dorbetix.tablet.modle.SwitchItem
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import unnamed.CustomDividerItemDecoration
import unnamed.MyListAdapter

/**
 * width and height only seed layoutParams, while x and y seed both the first window position and
 * prePosition.
 */
class AndroidWindow(val service: Service, width: Int, height: Int, private val x: Int, private val y: Int) {
    /**
     * Runs showMin's staged close on the main thread so views can be touched between delays;
     * SupervisorJob keeps one failed launch from cancelling the scope.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val TAG = "AndroidWindow"
    private val windowManager: WindowManager = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * True while the panel is shown; it makes a tap call showMin and makes setLayout play the
     * enlarge animation.
     */
    private var fullWindow = false
    private lateinit var btn: LiquidGlassButtonView
    private val inflater = service.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private val metrics = DisplayMetrics()
    private lateinit var appItemList :MaxHeightCardView

    /**
     * Set on the first ACTION_MOVE and cleared in dragEnd; it decides whether ACTION_UP plays the
     * release bounce or only resets the press look.
     */
    private var dragging = false
    /**
     * Shared main-thread handler for the idle fade and the delayed prePosition update; several
     * paths clear every pending callback on it at once with removeCallbacksAndMessages(null).
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var rootView: View

    // 按压态：缩放与高光进度
    private var isPressVisualActive = false
    /**
     * Kept so a new highlight animation can cancel the running one before starting from the
     * current progress.
     */
    private var buttonHighlightAnimator: ObjectAnimator? = null
    /**
     * Holds the compress-then-settle release set so a new press or a reset can cancel it midway.
     */
    private var buttonReleaseAnimator: AnimatorSet? = null
    /**
     * Side of the square button window in pixels, used by showMin; it falls back to 128 when
     * resources are null.
     */
    private val btnSize =
        app.resources?.getDimensionPixelSize(R.dimen.float_btn_big_size) ?: 128

    // 空闲时把按钮淡化为半透明
    private val animationAlphaRunnable = Runnable {

        // Posted 2000 ms after a drag ends or the panel closes, it fades the button from full
        // opacity to half over 500 ms. Any ACTION_MOVE clears it, so the button stays opaque while
        // it is moved.
        animationAlphaSet(btn, 1.0f, 0.5f, 500)

    }

    /**
     * Animates alpha by property name; a duration of 0 applies the end value at once, which the
     * touch-down and showMin paths use to restore full opacity.
     */
    private fun animationAlphaSet(target: View, start: Float, end: Float, duration: Long) {
        val alphaAnimator = ObjectAnimator.ofFloat(target, "alpha", start, end)
        alphaAnimator.duration = duration
        alphaAnimator.start()
    }

    /**
     * Animates an int color property by name with ARGB interpolation, so each channel moves
     * separately instead of the color being treated as one number.
     */
    private fun animationColorSet(
        target: View,
        start: Int,
        end: Int,
        duration: Long,
        propertyName: String
    ) {
        // 创建颜色动画
        val buttonColorAnimator =
            ObjectAnimator.ofArgb(target, propertyName, start, end)
        buttonColorAnimator.duration = duration
        buttonColorAnimator.start()
    }

    /**
     * Adds the button window at the constructor position. Metrics are read after addView; until
     * then widthPixels and heightPixels are 0, so no drag or snap may run before this.
     */
    fun open() {
        configLayoutParams()
        configRootView()
        windowManager.addView(rootView, layoutParams)
        appItemList.visibility = View.GONE
        windowManager.defaultDisplay.getMetrics(metrics)
        hasOpenedOnce = true
        windowShowing = true
        FloatWindowService.windowState.value = true
    }

    private var initialX: Int = 0
    private var initialY: Int = 0
    private var startX = 0f
    private var startY = 0f

    /**
     * Inflates a fresh root view and rebinds appItemList, btn and titleView to it, so callers must
     * removeView the old root first and addView the new one afterwards. The listeners are attached
     * anew each time.
     */
    private fun configRootView() {
        rootView = View.inflate(service, R.layout.stack_floating, null)
        appItemList = rootView.findViewById(R.id.cardView)
        btn = rootView.findViewById(R.id.float_widow_btn)
        titleView = rootView.findViewById(R.id.textView)
        // titleView now points at the new TextView, so the shortcut title must be reapplied on
        // every inflate.
        updateShortcutTitle()

        // The touch listener returns false, so taps still arrive here after the touch handling,
        // including at the end of a drag.
        rootView.setOnClickListener {
            Log.d(TAG, "rootView onClickListener:${canTap}")

            // Clearing the handler drops any pending fade and prePosition update before the panel
            // closes; showMin posts its own fade.
            if (fullWindow) {
                handler.removeCallbacksAndMessages(null)

                showMin()
            } else if (canTap)
                // canTap passes when the window has stayed within 10 px of prePosition, or when
                // prePosition x is the right-edge x.
                showMax()
            else {
                // A tap that fails canTap only records the current position, so the next tap at
                // the same spot opens the panel.
                prePosition = mapOf(
                    "x" to layoutParams.x,
                    "y" to layoutParams.y
                )
            }

        }
        // Handles the press visuals and dragging but never consumes the event.
        rootView.setOnTouchListener { _, event ->
            when (event.action) {
                // On touch-down the button scales up, lights its highlight layer and jumps back to
                // full opacity, which undoes any idle fade.
                MotionEvent.ACTION_DOWN -> {
                    activateButtonPressState()
                    animationAlphaSet(btn, 0.5f, 1f, 0)
                }
                // A plain tap ends with the bounce. A drag already reset the press look in
                // dragStart, so here it is only reset again. dragEnd runs in both cases and snaps
                // the window.
                MotionEvent.ACTION_UP -> {
                    if (!dragging) {
                        animateButtonRelease()
                    } else {
                        resetButtonPressState()
                    }
                    dragEnd()
                }

                // The first move only records the finger's raw screen position and the window
                // position. Later moves add the finger's total offset to that start, so rounding
                // does not accumulate. For example, a start at rawX 500 with window x 300 and a
                // finger at 540 give setPosition x 340.
                MotionEvent.ACTION_MOVE -> {
                    // Cancels the pending idle fade and any delayed prePosition update while the
                    // finger moves.
                    handler.removeCallbacksAndMessages(null)
                    // 拖动中按手指移动的距离更新位置，否则记录起点并开始拖动
                    if (dragging) {
                        setPosition(
                            initialX + (event.rawX - startX).roundToInt(),
                            initialY + (event.rawY - startY).roundToInt()
                        )
                    } else {
                        startX = event.rawX
                        startY = event.rawY
                        initialX = layoutParams.x
                        initialY = layoutParams.y
                        dragStart()
                    }
                }
            }
            // Returning false lets the view's own touch handling run, and that handling delivers
            // the click listener.
            false
        }
        rootView.setOnFocusChangeListener { view, b ->
            Log.i(TAG, "view: ${view}")
            Log.i(TAG, "b: ${b}")
        }
    }

    /**
     * Switches to the panel. The button window is removed, a new root view is inflated with the
     * list filled and the button hidden, and the window is re-added at MATCH_PARENT. setLayout
     * starts the enlarge animation because fullWindow is already true. If the window is not
     * currently added, removeView throws.
     */
    fun showMax() {
        // 在 windowManager 中移除根视图
        windowManager.removeView(rootView)

        // 设置全窗口模式
        fullWindow = true

        // 重新配置根视图
        configRootView()

        // Runs after configRootView so the RecyclerView belongs to the new root view; each inflate
        // gets a fresh list with one divider decoration.
        configItemList()

        // 根据屏幕高度设置最大高度
        val maxHeight = (metrics.heightPixels * 0.6).toInt()

        // Caps the card at 60% of the screen height; for example, a 2560 px screen gives 1536 px.
        appItemList.maxHeight = maxHeight

        // 隐藏按钮并显示应用列表视图
        btn.visibility = View.GONE

        appItemList.visibility = View.VISIBLE

        rootView.setBackgroundResource(R.color.switch_list_background)

        // 设置布局参数，使根视图充满整个窗口
        setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    /**
     * Closes the panel in stages inside the coroutine. It clears the background, plays the 200 ms
     * slide-up and fade, waits the same 200 ms so the animation finishes on screen, and then swaps
     * in a freshly inflated button window.
     */
    fun showMin() {
        coroutineScope.launch {

            rootView.setBackgroundColor(0)
            startMinAnimation(MENU_MINIMIZE_DURATION_MS)

            // Removing the view before this delay would cut the exit animation off.
            delay(MENU_MINIMIZE_DURATION_MS)
            // 移除当前根视图
            windowManager.removeView(rootView)

            // 设置全窗口模式为false
            fullWindow = false

            // 重新配置根视图
            configRootView()

            // 隐藏应用列表视图
            appItemList.visibility = View.GONE

            // 显示按钮
            btn.visibility = View.VISIBLE

            // 退出大窗体时一并恢复按压态
            resetButtonPressState()
            animationAlphaSet(btn, 0.5f, 1f, 0)
            // Restarts the idle countdown so the button fades to half opacity 2 s after the panel
            // closes.
            handler.postDelayed(animationAlphaRunnable, 2000)

            rootView.setBackgroundColor(0)

            // 设置布局参数，使根视图为固定大小
            setLayout(btnSize, btnSize)
        }
    }

    /**
     * Starting a drag drops the press scale and highlight at once, so the moving button shows its
     * normal look.
     */
    private fun dragStart() {
        dragging = true
        resetButtonPressState()
    }


    /**
     * Both release animators are cancelled first so they cannot overwrite the press scale. The
     * scale-up starts only when the button is not already pressed, so a repeated press does not
     * restart it, while the highlight is always aimed at 1.
     */
    private fun activateButtonPressState() {
        // 按压时先停掉回弹阶段动画
        buttonReleaseAnimator?.cancel()
        btn.animate().cancel()
        if (!isPressVisualActive) {
            btn.animate()
                .scaleX(BUTTON_PRESSED_SCALE)
                .scaleY(BUTTON_PRESSED_SCALE)
                .setDuration(BUTTON_PRESS_DURATION_MS)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }
        animateHighlightProgress(BUTTON_HIGHLIGHT_ACTIVE)
        isPressVisualActive = true
    }

    /**
     * Scales from wherever the press left the button (normally 1.04) down to 0.985 in 55 ms, then
     * back to 1 in 95 ms, 150 ms in all. Meanwhile the highlight fades toward 0 over 90 ms.
     */
    private fun animateButtonRelease() {
        // 释放时先快速回缩并轻微过冲，再回到标准大小，同时淡出亮色层。
        buttonReleaseAnimator?.cancel()
        btn.animate().cancel()

        val compressX = ObjectAnimator.ofFloat(btn, View.SCALE_X, btn.scaleX, BUTTON_RELEASE_OVERSHOOT_SCALE)
        val compressY = ObjectAnimator.ofFloat(btn, View.SCALE_Y, btn.scaleY, BUTTON_RELEASE_OVERSHOOT_SCALE)
        val settleX = ObjectAnimator.ofFloat(btn, View.SCALE_X, BUTTON_RELEASE_OVERSHOOT_SCALE, 1f)
        val settleY = ObjectAnimator.ofFloat(btn, View.SCALE_Y, BUTTON_RELEASE_OVERSHOOT_SCALE, 1f)

        val compressSet = AnimatorSet().apply {
            playTogether(compressX, compressY)
            duration = BUTTON_RELEASE_COMPRESS_DURATION_MS
            interpolator = AccelerateDecelerateInterpolator()
        }
        val settleSet = AnimatorSet().apply {
            playTogether(settleX, settleY)
            duration = BUTTON_RELEASE_SETTLE_DURATION_MS
            interpolator = DecelerateInterpolator()
        }

        // Playing the two sets in sequence makes the settle start only after the compress phase
        // ends.
        buttonReleaseAnimator = AnimatorSet().apply {
            playSequentially(compressSet, settleSet)
            start()
        }
        animateHighlightProgress(BUTTON_HIGHLIGHT_IDLE)
        isPressVisualActive = false
    }

    /**
     * Used where a bounce would be wrong, at the start of a drag and when the panel closes. Scale
     * is set directly rather than animated, and the highlight goes to 0 in 60 ms.
     */
    private fun resetButtonPressState() {
        // 恢复按钮到正常外观时，保证不会把上一次释放动画的旧值带回下一轮手势。
        buttonReleaseAnimator?.cancel()
        btn.animate().cancel()
        btn.scaleX = 1f
        btn.scaleY = 1f
        animateHighlightProgress(BUTTON_HIGHLIGHT_IDLE, duration = BUTTON_HIGHLIGHT_RESET_DURATION_MS)
        isPressVisualActive = false
    }

    /**
     * Always starts from the button's current highlightProgress, so an interrupted fade continues
     * from its midpoint instead of jumping.
     */
    private fun animateHighlightProgress(targetProgress: Float, duration: Long = BUTTON_HIGHLIGHT_DURATION_MS) {
        buttonHighlightAnimator?.cancel()
        // ObjectAnimator resolves the named property by reflection, so the button needs a matching
        // setHighlightProgress setter.
        buttonHighlightAnimator = ObjectAnimator.ofFloat(
            btn,
            "highlightProgress",
            btn.highlightProgress,
            targetProgress
        ).apply {
            this.duration = duration
            interpolator = DecelerateInterpolator()
            start()
        }
    }

    /**
     * Snaps the button along only one axis. Within 200 px of the top or bottom it moves vertically
     * and keeps x; otherwise it keeps y and moves to the nearer side. Example on a 1600×2560
     * screen with a 128 px button: y 100 gives y 0, and y 1000 with x 900 keeps y and moves x to
     * 1472, because 900 is not below 800.
     */
    fun dragEnd() {
        // 检查窗口位置，并对其进行吸附处理
        var newY =
            when {
                layoutParams.y < 200 -> {
                    0
                }
                // The bottom case targets heightPixels itself, and setPositionWithAnimation clamps
                // y to that same bound.
                layoutParams.y > metrics.heightPixels - layoutParams.height - 200 -> {
                    metrics.heightPixels
                }
                else -> {
                    layoutParams.y
                }
            }
        var newX =
            if (layoutParams.x < metrics.widthPixels shr 1) 0 else
                metrics.widthPixels - layoutParams.width
        // A window already at y 0 or at heightPixels also keeps its x, so a button dropped at the
        // top or bottom stays where it is horizontally.
        if (newY != layoutParams.y || layoutParams.y == 0 || layoutParams.y == metrics.heightPixels) newX =
            layoutParams.x
        else
            newY = layoutParams.y
        val snapped = setPositionWithAnimation(newX, newY)

        // 移除所有回调并在延迟2秒后执行动画
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(animationAlphaRunnable, 2000)

        // 结束拖动状态
        dragging = false
        // 210 ms is just past the 200 ms snap animation. The animation starts on the next frame,
        // so it may not have ended yet: the snapped target is recorded, not where it has got to.
        handler.postDelayed({
            prePosition = snapped
        }, 210)
    }

    companion object {
        private const val BUTTON_PRESSED_SCALE = 1.04f
        private const val BUTTON_PRESS_DURATION_MS = 90L
        private const val BUTTON_RELEASE_COMPRESS_DURATION_MS = 55L
        private const val BUTTON_RELEASE_SETTLE_DURATION_MS = 95L
        private const val BUTTON_RELEASE_OVERSHOOT_SCALE = 0.985f
        private const val BUTTON_HIGHLIGHT_DURATION_MS = 90L
        private const val BUTTON_HIGHLIGHT_RESET_DURATION_MS = 60L
        private const val BUTTON_HIGHLIGHT_ACTIVE = 1f
        private const val BUTTON_HIGHLIGHT_IDLE = 0f
        private const val MENU_ANIMATION_DURATION_MS = 300L
        private const val MENU_MINIMIZE_DURATION_MS = 200L

        /**
         * A weak reference, so the static holder does not keep the window and its service alive;
         * getInstance returns null when no instance was set or it was collected.
         */
        private var instanceRef: WeakReference<AndroidWindow>? = null

        fun getInstance(): AndroidWindow? = instanceRef?.get()
        fun setInstance(instance: AndroidWindow) {
            instanceRef = WeakReference(instance)
        }
    }

    // 定义 layoutParams
    private val layoutParams = WindowManager.LayoutParams(
        width,
        height,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT
    )

    // 配置 layoutParams
    private fun configLayoutParams() {
        // TOP|START gravity makes x and y offsets from the top-left corner, which every clamp in
        // this class assumes.
        layoutParams.gravity = Gravity.START or Gravity.TOP
        layoutParams.x = x
        layoutParams.y = y
        // Adds FLAG_WATCH_OUTSIDE_TOUCH on top of the FLAG_NOT_FOCUSABLE set in the constructor.
        layoutParams.flags =
            layoutParams.flags or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
    }

    // 定义 prePosition 变量
    private var prePosition: Map<String, Int> = mapOf(
        "x" to x,
        "y" to y
    )

    // 设置布局参数
    private fun setLayout(width: Int, height: Int) {
        // 设置布局参数的 gravity 为靠左靠顶对齐
        layoutParams.gravity = Gravity.START or Gravity.TOP
        // 设置布局参数的宽度和高度
        layoutParams.width = width
        layoutParams.height = height
        // 添加根视图
        windowManager.addView(rootView, layoutParams)
        // Only the panel gets the enlarge animation; the button window appears at once.
        if (fullWindow)
// 启动放大动画
            startEnlargeAnimation(MENU_ANIMATION_DURATION_MS)
    }

    // 判断是否可以点击
    private val canTap: Boolean
        get() = ((prePosition["x"]?.equals(metrics.widthPixels - layoutParams.width)) ?: false) or
                (prePosition["x"]
                    ?.let {
                        (layoutParams.x - 10 until layoutParams.x + 10).contains(it)
                    } == true
                        && (prePosition["y"]?.let {
                    (layoutParams.y - 10 until layoutParams.y + 10).contains(it)
                } == true))

/**
 * Nullable, so updateShortcutTitle does nothing until configRootView has bound it.
 */
private var titleView:TextView?=null
    // 设置位置
    private fun setPosition(x: Int, y: Int) {
        // 计算新的 x 和 y 坐标
        layoutParams.x = min(max(0, x), metrics.widthPixels - layoutParams.width)
        // x is kept within [0, screen width minus window width], while y is kept within [0,
        // heightPixels].
        layoutParams.y = min(max(0, y), metrics.heightPixels)
        // 更新视图布局
        windowManager.updateViewLayout(rootView, layoutParams)
    }
    /**
     * Set true by open and false by close; hasOpenedOnce is set by open and never cleared here.
     */
    private var windowShowing = false
    private var hasOpenedOnce = false

    // 启动放大动画
    private fun startEnlargeAnimation(duration: Long) {
        // 设置初始位置和透明度

        val initialTranslationY =
            -metrics.heightPixels.toFloat() // 屏幕高度的负值，模拟从顶部拉下
        // The card starts one screen height above its resting place and slides down to 0 while
        // fading in.
        appItemList.translationY = initialTranslationY
        // 使用ObjectAnimator进行属性动画
        val translateAnimator = ObjectAnimator.ofFloat(appItemList, "translationY", 0f)
        val alphaAnimator = ObjectAnimator.ofFloat(appItemList, "alpha", 0f, 1f)
        // 使用AnimatorSet同时执行多个动画
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(translateAnimator, alphaAnimator)
        animatorSet.duration = duration // 设置动画时长
        animatorSet.interpolator = DecelerateInterpolator()
        animatorSet.start()

    }

    // 启动最小化动画
    private fun startMinAnimation(duration: Long) {
        // 设置初始位置
        val initialTranslationY = metrics.heightPixels.toFloat()


        // Translation is reset to 0 first so the exit always starts from the resting place. The
        // card then slides up one screen height while fading out.
        appItemList.translationY = 0f
        // 退出动画
        val translateAnimator = ObjectAnimator.ofFloat(appItemList, "translationY", -initialTranslationY)

        val alphaAnimator = ObjectAnimator.ofFloat(appItemList, "alpha", 1f, 0f)


        // 使用AnimatorSet同时执行多个动画
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(translateAnimator, alphaAnimator)
        animatorSet.duration = duration
        // 设置动画插值器
        animatorSet.interpolator = AccelerateDecelerateInterpolator()

        // 启动动画
        animatorSet.start()
    }

    /**
     * Clamps the target with the same bounds as setPosition, then animates x and y together over
     * 200 ms. Each animator writes only its own coordinate but pushes the whole layoutParams on
     * every frame.
     */
    private fun setPositionWithAnimation(x: Int, y: Int): Map<String, Int> {
        // 计算新的 x 和 y 坐标
        val newX =
            min(max(0, x), metrics.widthPixels - layoutParams.width)
        val newY = min(max(0, y), metrics.heightPixels)
        // 创建 X 轴平移动画
        val translateAnimatorX =
            ValueAnimator.ofInt(
                layoutParams.x,
                newX
            )
        // 创建 Y 轴平移动画
        val translateAnimatorY = ValueAnimator.ofInt(
            layoutParams.y,
            newY
        )
        // 添加一个监听器，在每次动画更新时改变布局参数并更新视图
        translateAnimatorX.addUpdateListener { animation ->
            layoutParams.x = animation.animatedValue as Int
            windowManager.updateViewLayout(rootView, layoutParams)
        }
        // 添加一个监听器，在每次动画更新时改变布局参数并更新视图
        translateAnimatorY.addUpdateListener { animation ->
            layoutParams.y = animation.animatedValue as Int
            windowManager.updateViewLayout(rootView, layoutParams)
        }
        // 创建动画集合，同时执行 X 和 Y 轴的动画
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(translateAnimatorX, translateAnimatorY)
        // 设置动画属性
        animatorSet.duration = 200
        // 启动动画
        animatorSet.start()
        return mapOf("x" to newX, "y" to newY)
    }

    /**
     * Gives the adapter its own list holding the entries in Tools.instance.setting at the moment
     * the panel opens.
     */
    private fun configItemList() {
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.float_window_big_list)
        // 设置RecyclerView的布局管理器为线性布局管理器
        val layoutManager = LinearLayoutManager(service.baseContext)
        recyclerView.layoutManager = layoutManager
        // 创建一个ArrayList
        val list = ArrayList<SwitchItem>()
        // 将所有设置项添加到list中
        for (entry in Tools.instance.getSetting()) {
            list.add(entry)
        }

        // 创建一个自定义的适配器，用于将数据与RecyclerView的项关联起来
        val adapter =
            MyListAdapter(list)

        // 设置RecyclerView的适配器为自定义的适配器
        recyclerView.adapter = adapter
        // The divider indent comes from the divider_left_margin dimension.
        val leftMargin =
            MainApplication.context.resources.getDimensionPixelSize(R.dimen.divider_left_margin)
        // 设置分隔线
        val dividerItemDecoration = CustomDividerItemDecoration(service.baseContext, leftMargin)
        recyclerView.addItemDecoration(dividerItemDecoration)
    }

    /**
     * Removes whichever root view is current, button or panel; windowState false mirrors the true
     * that open sets.
     */
    fun close() {
        windowManager.removeView(rootView)
        windowShowing = false
        FloatWindowService.windowState.value = false
    }

    /**
     * Updates the text of the TextView from the latest inflate; configRootView also calls it for
     * every new view.
     */
    fun updateShortcutTitle() {
        titleView?.text = Tools.instance.getShortcutTitle()
    }

}

/**
 * Throws ClassCastException if the service's application is not a MainApplication.
 */
val AndroidWindow.app: MainApplication get() = service.application as MainApplication
