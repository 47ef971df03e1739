/*
 * A rectangle's contains is half-open: the left and top edges are inside, the right and bottom
 * outside, so no point lies in two adjacent rects.
 */
package dev.ixrotix.composegl.ui.geometry

/** An axis-aligned rectangle in pixels. */
public data class Rect(public val left: Float, public val top: Float, public val right: Float, public val bottom: Float) {
    public val width: Float get() = right - left
    public val height: Float get() = bottom - top

    internal fun contains(x: Float, y: Float): Boolean = x >= left && x < right && y >= top && y < bottom
}
