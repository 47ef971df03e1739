package dev.ixrotix.composegl.debug

/**
 * Which of a text's vertical guides are drawn — pick any combination.
 *
 * Each guide is drawn in its own colour, see [TextMetricsColours].
 */
public enum class TextGuide {
    /** Cyan. The line box. */
    LineBox,

    /** Red. The ascent line. */
    Ascent,

    /** Orange. The cap height line. */
    CapHeight,

    /** Green. The baseline. */
    Baseline,

    /** Blue. The descent line. */
    Descent,
    ;

    public companion object {
        /**
         * Built from entries, so a guide added later is included by default.
         */
        public val All: Set<TextGuide> = entries.toSet()
    }
}
