package dev.ixrotix.composegl.debug

import dev.ixrotix.composegl.ui.layout.Constraints
import dev.ixrotix.composegl.ui.layout.LayoutDirection
import dev.ixrotix.composegl.ui.layout.Measurable
import dev.ixrotix.composegl.ui.layout.MeasurePolicy
import dev.ixrotix.composegl.ui.layout.MeasureResult
import dev.ixrotix.composegl.ui.layout.MeasureScope
import dev.ixrotix.composegl.ui.layout.Placeable
import dev.ixrotix.composegl.ui.layout.PlacementScope
import kotlin.math.max
import kotlin.math.min

/**
 * A size-reporting [MeasurePolicy] that fills the screen and places the
 * single frame child at [(x, y)], clamped so at least 32 pixels of the
 * title bar remain on screen and the window never drops past the bottom
 * edge. When the window has no explicit width, the frame is measured with
 * min=[minWidth] and max=the full screen width; when it has no height, the
 * child's measured height is used as-is. The computed screen size is
 * stored into [placement].
 */
internal data class WindowPlacementPolicy(
    private val placement: WindowPlacement,
    private val x: Float,
    private val y: Float,
    private val width: Float,
    private val height: Float,
    private val minWidth: Float,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Unbounded constraints fall back to the minimum as the screen size.
        val screenWidth = constraints.maxWidth.takeIf { it.isFinite() } ?: constraints.minWidth
        val screenHeight = constraints.maxHeight.takeIf { it.isFinite() } ?: constraints.minHeight
        // The screen size is recorded before the empty check, so it is set even with no child.
        placement.screenWidth = screenWidth
        placement.screenHeight = screenHeight
        if (measurables.isEmpty()) return layout(screenWidth, screenHeight) {}
        val frame = measurables[0]
        // Keeps the top 32 pixels on screen: with a 600-high screen, y is capped at 568.
        val placedY = y.coerceIn(0f, max(screenHeight - 32f, 0f))
        val boundedHeight = max(screenHeight - placedY, 0f)
        val widthConstraints = if (width.isNaN()) {
            // Caps minWidth at screenWidth so min never exceeds max on narrow screens.
            Constraints(
                minWidth = minOf(minWidth, screenWidth),
                maxWidth = screenWidth,
                minHeight = 0f,
                maxHeight = boundedHeight,
            )
        } else {
            val bounded = width.coerceIn(0f, screenWidth)
            Constraints(minWidth = bounded, maxWidth = bounded, minHeight = 0f, maxHeight = boundedHeight)
        }
        val rootConstraints = if (height.isNaN()) {
            widthConstraints
        } else {
            val bounded = height.coerceIn(0f, screenHeight)
            // An explicit height replaces the boundedHeight cap, so the frame may extend below the
            // screen bottom.
            widthConstraints.copy(minHeight = bounded, maxHeight = bounded)
        }
        val placeable = frame.measure(rootConstraints)
        // Lets the window slide left until only 32 pixels of its right side stay visible, e.g. a
        // 200-wide frame gives minX -168.
        val minX = min(32f - placeable.width, 0f)
        val maxX = max(screenWidth - 32f, 0f)
        val placedX = x.coerceIn(minX, maxX)
        // RTL mirrors the horizontal position.
        val finalX = if (layoutDirection == LayoutDirection.Rtl) {
            // Mirrors the left-origin position. On an 800-wide screen, x 100 with a 200-wide frame
            // lands at 500.
            screenWidth - placedX - placeable.width
        } else {
            placedX
        }
        return layout(screenWidth, screenHeight) {
            placeable.at(finalX, placedY)
        }
    }
}
