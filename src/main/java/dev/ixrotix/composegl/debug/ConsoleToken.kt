package dev.ixrotix.composegl.debug

/**
 * One whitespace-separated token of the prompt line.
 *
 * [start] and [end] are offsets into the original line.
 */
public class ConsoleToken internal constructor(
    public val text: String,
    public val start: Int,
    public val end: Int,
)
