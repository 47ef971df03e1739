package dev.ixrotix.composegl.ui.debug

import dev.ixrotix.composegl.ui.geometry.Rect
import dev.ixrotix.composegl.ui.graphics.UiCanvas
import dev.ixrotix.composegl.ui.node.UiNode

/** A painter that draws debug information over the tree. */
public interface DebugOverlay : (UiCanvas, Rect) -> Unit

/** True when this node paints a [DebugOverlay]. */
public val UiNode.isDebugOverlay: Boolean get() = painter is DebugOverlay
