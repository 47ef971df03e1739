package dev.ixrotix.composegl.debug

/**
 * The parser for one kind of console argument: what to call it, what to offer while it is being typed, and how to turn text into a value.
 */
@PublishedApi
internal class ConsoleType(
    public val typeName: String,
    public val suggest: () -> List<String> = { emptyList() },
    public val parse: (String) -> Any?,
)
