/*
 * Draws a horizontal divider under RecyclerView rows, painted over the children after they are
 * drawn. Every divider spans the parent's padded width and is indented by leftMargin, except under
 * the adapter's final item, which starts at the left padding.
 */
package unnamed

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorbetix.tablet.R

class CustomDividerItemDecoration(context: Context, private val leftMargin: Int) :
    RecyclerView.ItemDecoration() {
    private val divider: Drawable? = ContextCompat.getDrawable(context, R.drawable.divider)

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val dividerLeft = parent.paddingLeft
        val dividerRight = parent.width - parent.paddingRight

        // Stops one short of the last visible child, so no divider is drawn below it; with zero or
        // one child nothing is drawn.
        for (i in 0..<parent.childCount - 1) {
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams
            val childAdapterPosition = parent.getChildAdapterPosition(child)
            // With a paddingLeft of 16 and a leftMargin of 48, dividers start at 64, but the row
            // for the last adapter item starts at 16.
            val l = if (childAdapterPosition == (parent.adapter?.itemCount ?: 0) - 1) {
                0
            } else {
                leftMargin
            }
            val dividerLeftWithMargin = dividerLeft + l
            val top = child.bottom + params.bottomMargin
            // A missing drawable gives zero height and skips the draw calls through the safe
            // calls.
            val bottom = top + (divider?.intrinsicHeight ?: 0)
            divider?.setBounds(dividerLeftWithMargin, top, dividerRight, bottom)
            divider?.draw(c)
        }
    }
}
