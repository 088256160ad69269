/*
 * Selects Circle once the corner radius reaches half the size, otherwise RoundedRect.
 */
package com.dorbetix.tablet.floating.widget

object LiquidGlassShapeResolver {

    fun resolve(size: Float, radius: Float): LiquidGlassShape {
        return if (radius >= size / 2f) {
            LiquidGlassShape.Circle
        } else {
            LiquidGlassShape.RoundedRect
        }
    }

}
