package dev.ixrotix.composegl.debug

/**
 * Which focus-graph debug overlays to draw.
 *
 *  - [Arrows]
 *  - [Focusable]
 *  - [Traps]
 *  - [HitAreas]
 */
enum class FocusShow {
    /**
     * Entry order sets iteration order of entries and All; keep it stable.
     */
    Arrows, Focusable, Traps, HitAreas;
    companion object {
        /** Every overlay at once. */
        val All: Set<FocusShow> = entries.toSet()
    }
}
