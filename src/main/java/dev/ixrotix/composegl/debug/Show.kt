package dev.ixrotix.composegl.debug

/**
 * What the tree overlay draws.
 *
 * Multiple layers can be combined (`Bounds, Padding`).
 */
public enum class Show {
    /**
     * The walk order of these constants is the enum order used by entries.
     */
    Bounds,

    Drawn,

    Painted,

    Padding,

    Gaps,
    ;

    public companion object {
        /** Every layer. */
        public val All: Set<Show> = entries.toSet()
    }
}
