package dev.ixrotix.composegl.debug

/**
 * What the console makes of an input line: a blank line, a line that failed to parse, or a command ready to run with its values.
 */
public sealed interface ConsoleParse {

    /** A blank line: nothing to run and nothing to report. */
    public data object Blank : ConsoleParse

    /** The tokens became a command and one value per declared argument. */
    public class Ready internal constructor(public val command: ConsoleCommand, public val values: List<Any>) : ConsoleParse

    /** The line could not be turned into a command; [message] says why. */
    public class Failed internal constructor(public val message: String) : ConsoleParse
}
