/*
 * Outline a LiquidGlassButtonView layer can take: rounded square or circle.
 */
package com.dorbetix.tablet.floating.widget

enum class LiquidGlassShape {
    RoundedRect,
    Circle
}
