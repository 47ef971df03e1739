/*
 * Gives the tests a composed UiTree drawn into a Recording canvas, plus input helpers that drive
 * press, drag and release at node positions. drawAt must run before bounds are read, so tree draws
 * once at time 0 and slide draws again before pressing.
 */
package dev.ixrotix.composegl.debug

import androidx.compose.runtime.Composable
import dev.ixrotix.composegl.ui.geometry.Rect
import dev.ixrotix.composegl.ui.graphics.*
import dev.ixrotix.composegl.ui.node.*
import kotlin.test.assertNotNull

enum class Mode { Fast, Slow, Still }

/** Keeps the fills and borders drawn. */
internal class Recording : UiCanvas {
    /**
     * text is a no-op, so drawn only ever holds rects and borders, in draw order.
     */
    val drawn = mutableListOf<Triple<String, Rect, Colour>>()

    override fun rect(rect: Rect, colour: Colour) { drawn += Triple("rect", rect, colour) }

    override fun border(rect: Rect, colour: Colour, strokeWidth: Float) { drawn += Triple("border", rect, colour) }

    override fun text(text: String, x: Float, baseline: Float, colour: Colour) {}
}

/**
 * Draws once at time 0 so that every node has bounds before the first lookup.
 */
internal fun tree(content: @Composable () -> Unit) = UiTree().apply { setContent(content) }.also { it.drawAt(0) }

/**
 * Converts milliseconds to the nanoseconds frame takes, with a fixed 400 × 300 root.
 */
internal fun UiTree.drawAt(millis: Long) = Recording().also {
    frame(millis * 1_000_000, 400f, 300f)
    draw(it)
}

internal fun UiTree.node(tag: String): UiNode = assertNotNull(find(tag), tag)

/** Presses 4 pixels below the top of [node] at [from] of its width, and drags to [to] of it. */
internal fun UiTree.slide(node: UiNode, from: Float, to: Float) {
    // Redraws at the tree's current time so the bounds read next are up to date.
    drawAt(clocks.frameNanos / 1_000_000)
    val (left, top, right) = node.boundsInRoot
    press(left + (right - left) * from, top + 4f)
    drag(left + (right - left) * to, top + 4f)
    release(left + (right - left) * to, top + 4f)
}

/**
 * A press and release at the node's horizontal centre, 4 pixels below its top, with no movement in
 * between.
 */
internal fun UiTree.click(tag: String) = slide(node(tag), 0.5f, 0.5f)
