/*
 * Draws a button background: a rounded-rect surface with three centered square layers stacked on
 * it, each drawn as a rounded square or a circle depending on its radius. Sizes and radii come
 * from dimension resources, and onSizeChanged rebuilds all four paths, so nothing is drawn before
 * the view has been laid out. Setting highlightProgress clamps the value and invalidates the view.
 * onDraw then blends each layer's idle color toward a lighter active color by that amount, and
 * paints the surface and then the outer, middle and inner layers.
 */
package com.dorbetix.tablet.floating.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.dorbetix.tablet.R

class LiquidGlassButtonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * The paths are reused across size changes and reset before each rebuild, so no drawing call
     * allocates a new Path.
     */
    private val surfacePath = Path()
    private val layerOuterPath = Path()
    private val layerMiddlePath = Path()
    private val layerInnerPath = Path()
    /**
     * Shared scratch rectangle, overwritten by updatePaths and by each updateCenteredLayerPath
     * call; each path is built from it before the next call overwrites it.
     */
    private val reusableRect = RectF()

    private val surfacePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.btn_normal_color)
        style = Paint.Style.FILL
    }

    private val layerOuterPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    private val layerMiddlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    private val layerInnerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    private val layerOuterIdleColor = ContextCompat.getColor(context, R.color.btn_second_normal_color)
    private val layerMiddleIdleColor = ContextCompat.getColor(context, R.color.btn_third_normal_color)
    private val layerInnerIdleColor = ContextCompat.getColor(context, R.color.btn_fourth_normal_color)

    /**
     * Active colors move each idle color toward white, less for inner layers: a red channel of 100
     * at 0.35 becomes 100 + 155 × 0.35 = 154.25, truncated to 154.
     */
    private val layerOuterActiveColor = blendColor(layerOuterIdleColor, Color.WHITE, 0.35f)
    private val layerMiddleActiveColor = blendColor(layerMiddleIdleColor, Color.WHITE, 0.22f)
    private val layerInnerActiveColor = blendColor(layerInnerIdleColor, Color.WHITE, 0.08f)

    var highlightProgress: Float = 0f
        set(value) {
            // Out-of-range input is clamped, so 1.4 is stored as 1.0; setting the value already
            // held skips the redraw.
            val clampedValue = value.coerceIn(0f, 1f)
            if (field == clampedValue) return
            field = clampedValue
            invalidate()
        }

    /**
     * getDimension returns pixels, already scaled for the screen density.
     */
    private val surfaceCornerRadius = resources.getDimension(R.dimen.float_btn_small_radius)
    private val layerOuterSize = resources.getDimension(R.dimen.float_btn_layer_outer_size)
    private val layerMiddleSize = resources.getDimension(R.dimen.float_btn_layer_middle_size)
    private val layerInnerSize = resources.getDimension(R.dimen.float_btn_layer_inner_size)
    private val layerOuterRadius = resources.getDimension(R.dimen.float_btn_layer_outer_radius)
    private val layerMiddleRadius = resources.getDimension(R.dimen.float_btn_layer_middle_radius)
    private val layerInnerRadius = resources.getDimension(R.dimen.float_btn_layer_inner_radius)

    /**
     * Idle colors are the starting state; onDraw recomputes them from highlightProgress anyway, so
     * this only matters until then.
     */
    init {
        layerOuterPaint.color = layerOuterIdleColor
        layerMiddlePaint.color = layerMiddleIdleColor
        layerInnerPaint.color = layerInnerIdleColor
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updatePaths(w.toFloat(), h.toFloat())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Colors are derived on every draw rather than in the setter, so the paints always match
        // the current progress.
        updateHighlightColors()
        // Draw order is back to front, so the inner layer ends up on top and each smaller layer
        // covers the middle of the larger one.
        canvas.drawPath(surfacePath, surfacePaint)
        canvas.drawPath(layerOuterPath, layerOuterPaint)
        canvas.drawPath(layerMiddlePath, layerMiddlePaint)
        canvas.drawPath(layerInnerPath, layerInnerPaint)
    }

    private fun updatePaths(width: Float, height: Float) {
        reusableRect.set(0f, 0f, width, height)
        updateRoundedRectPath(surfacePath, reusableRect, surfaceCornerRadius)

        updateCenteredLayerPath(layerOuterPath, width, height, layerOuterSize, layerOuterRadius)
        updateCenteredLayerPath(layerMiddlePath, width, height, layerMiddleSize, layerMiddleRadius)
        updateCenteredLayerPath(layerInnerPath, width, height, layerInnerSize, layerInnerRadius)
    }

    private fun updateCenteredLayerPath(
        targetPath: Path,
        width: Float,
        height: Float,
        size: Float,
        radius: Float
    ) {
        // Centers a size × size square in the view: width 120 and size 80 give left 20. A layer
        // larger than the view gets a negative offset and overflows the bounds.
        val left = (width - size) / 2f
        val top = (height - size) / 2f
        reusableRect.set(left, top, left + size, top + size)
        // Each layer picks its shape from its own size and radius.
        val shape = LiquidGlassShapeResolver.resolve(size, radius)
        updateShapePath(targetPath, reusableRect, shape, radius)
    }

    private fun updateRoundedRectPath(targetPath: Path, rect: RectF, radius: Float) {
        targetPath.reset()
        targetPath.addRoundRect(rect, radius, radius, Path.Direction.CW)
    }

    private fun updateCirclePath(targetPath: Path, rect: RectF) {
        targetPath.reset()
        targetPath.addOval(rect, Path.Direction.CW)
    }

    private fun updateShapePath(targetPath: Path, rect: RectF, shape: LiquidGlassShape, radius: Float) {
        when (shape) {
            // Only the rounded-rect branch uses the radius; the oval fills the square rect, so it
            // is a true circle.
            LiquidGlassShape.RoundedRect -> updateRoundedRectPath(targetPath, rect, radius)
            LiquidGlassShape.Circle -> updateCirclePath(targetPath, rect)
        }
    }

    private fun updateHighlightColors() {
        layerOuterPaint.color = blendColor(layerOuterIdleColor, layerOuterActiveColor, highlightProgress)
        layerMiddlePaint.color = blendColor(layerMiddleIdleColor, layerMiddleActiveColor, highlightProgress)
        layerInnerPaint.color = blendColor(layerInnerIdleColor, layerInnerActiveColor, highlightProgress)
    }

    private fun blendColor(startColor: Int, endColor: Int, progress: Float): Int {
        val clampedProgress = progress.coerceIn(0f, 1f)
        return Color.argb(
            lerp(Color.alpha(startColor), Color.alpha(endColor), clampedProgress),
            lerp(Color.red(startColor), Color.red(endColor), clampedProgress),
            lerp(Color.green(startColor), Color.green(endColor), clampedProgress),
            lerp(Color.blue(startColor), Color.blue(endColor), clampedProgress)
        )
    }

    private fun lerp(start: Int, end: Int, progress: Float): Int {
        // toInt truncates toward zero, so halfway from 0 to 255 gives 127, not 128.
        return (start + (end - start) * progress).toInt()
    }

}
