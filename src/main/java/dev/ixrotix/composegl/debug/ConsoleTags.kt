package dev.ixrotix.composegl.debug

/**
 * The test tags the console's parts carry, so it can be reached from a Compose UI test.
 */
public object ConsoleTags {

    /**
     * Outermost container of the console, wrapping panel, log and prompt.
     */
    public const val Root: String = "console:root"

    /** The panel itself. */
    public const val Panel: String = "console:panel"

    public const val Log: String = "console:log"

    /**
     * The input field commands are typed into.
     */
    public const val Prompt: String = "console:prompt"

    /** The live log filter. */
    public const val Filter: String = "console:filter"

    public const val Suggestions: String = "console:suggestions"

    /**
     * Index is the row's position in the suggestion list, so suggestion(0) tags the first row.
     */
    public fun suggestion(index: Int): String = "console:suggestion:$index"
}
