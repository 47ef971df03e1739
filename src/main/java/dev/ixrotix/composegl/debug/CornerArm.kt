package dev.ixrotix.composegl.debug

/**
 * Wraps one [WindowEdge] of a corner.
 */
private data class CornerArm(val edge: WindowEdge)
