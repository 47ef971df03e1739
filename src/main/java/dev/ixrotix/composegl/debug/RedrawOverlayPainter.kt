package dev.ixrotix.composegl.debug

import dev.ixrotix.composegl.ui.debug.DebugOverlay
import dev.ixrotix.composegl.ui.debug.isDebugOverlay
import dev.ixrotix.composegl.ui.geometry.Rect
import dev.ixrotix.composegl.ui.graphics.Colour
import dev.ixrotix.composegl.ui.graphics.UiCanvas
import dev.ixrotix.composegl.ui.node.UiNode

/**
 * Invalidation flash. Any node whose [UiNode.changedAtNanos] stamp falls within the hold window
 * flashes its own bounds in the redraw colour, fading out as the change ages.
 */
internal class RedrawOverlayPainter(private val holdMillis: Int) : NodeOverlay {

    /**
     * Set after construction; while null the overlay draws nothing.
     */
    override var node: UiNode? = null

    override fun invoke(canvas: UiCanvas, content: Rect) {
        val self = node ?: return
        val tree = self.tree ?: return

        val now = tree.clocks.frameNanos
        val hold = holdMillis * 1_000_000L
        // A non-positive hold turns the overlay off.
        if (hold <= 0) return

        // Offset from root coordinates to the overlay's content frame.
        val inner = self.contentBoundsInRoot
        val dx = content.left - inner.left
        val dy = content.top - inner.top

        walk(tree.root, self) { target ->
            val at = target.changedAtNanos
            // Long.MIN_VALUE marks a node that has never changed, so it never flashes.
            if (at == Long.MIN_VALUE) return@walk
            val age = now - at
            // A negative age means the clock went backwards; such nodes are skipped.
            if (age < 0 || age >= hold) return@walk
            // Alpha falls linearly from full at the change to zero at the hold's end; with a 500
            // ms hold, a change 125 ms old flashes at 75% alpha.
            val colour = redrawColour.scaleAlpha(1f - age.toFloat() / hold)
            flash(canvas, target.boundsInRoot, colour, dx, dy)
        }
    }

    /**
     * Visits every measured, visible node in draw order, skipping this overlay and other debug overlays.
     */
    private fun walk(node: UiNode, self: UiNode, visit: (UiNode) -> Unit) {
        // Skipping the overlay itself stops its own redraws from flashing and feeding back.
        if (node === self || node.isDebugOverlay) return
        // A node that was never measured has no bounds to show.
        if (!node.everMeasured) return
        // Skip subtrees hidden by zero alpha or zero scale.
        val eff = node.resolved
        // Returning here prunes the whole subtree, so children of a hidden node never flash.
        if (eff.alpha <= 0f || eff.scale <= 0f) return

        visit(node)
        val children = node.drawOrder
        var i = 0
        // Index loop avoids allocating an iterator per node on every frame.
        while (i < children.size) {
            walk(children[i], self, visit)
            i++
        }
    }

    private fun flash(canvas: UiCanvas, rect: Rect, colour: Colour, dx: Float, dy: Float) {
        val l = rect.left + dx
        val t = rect.top + dy
        val r = rect.right + dx
        val b = rect.bottom + dy
        // A hairline outline is invisible below a few pixels, so small changes flash as a fill.
        // The minimum size keeps zero-area bounds visible.
        if (rect.width < 4f || rect.height < 4f) {
            // Clamping to 1 pixel keeps zero-width or zero-height bounds visible as a line or dot.
            val w = maxOf(rect.width, 1f)
            val h = maxOf(rect.height, 1f)
            canvas.rect(Rect(l, t, l + w, t + h), colour)
        } else {
            canvas.border(Rect(l, t, r, b), colour, strokeWidth = 2f)
        }
    }
}
