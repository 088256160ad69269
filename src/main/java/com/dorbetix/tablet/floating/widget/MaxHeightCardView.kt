package com.dorbetix.tablet.floating.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.cardview.widget.CardView
import kotlin.math.min

class MaxHeightCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CardView(context, attrs, defStyleAttr) {
    /**
     * A value of 0 or less, or Integer.MAX_VALUE, leaves the height spec unchanged.
     */
    var maxHeight = Integer.MAX_VALUE

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var newHeightMeasureSpec = heightMeasureSpec
        if (this.maxHeight in 1..<Integer.MAX_VALUE) {
            val mode = View.MeasureSpec.getMode(heightMeasureSpec)
            val size = View.MeasureSpec.getSize(heightMeasureSpec)
            // The incoming mode is replaced by AT_MOST, so an EXACTLY height of 800 with maxHeight
            // 500 lets the card measure up to 500. An UNSPECIFIED height has no size to keep, so
            // the card may measure up to maxHeight.
            newHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                if (mode == View.MeasureSpec.UNSPECIFIED) this.maxHeight else min(size, this.maxHeight),
                View.MeasureSpec.AT_MOST
            )
        }

        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec)
    }
}
