package dev.ixrotix.composegl.debug

/**
 * The registration scope a [commands] block opens.
 *
 * Each overload ties the action's parameters to the declared arguments, in order, so the compiler checks that they match.
 * Registering a command under a name that already exists replaces the earlier one.
 */
public class ConsoleScope @PublishedApi internal constructor(
    private val into: MutableList<ConsoleCommand>,
) {

    /** A command that takes nothing. */
    public fun command(
        name: String,
        help: String = "",
        action: () -> Unit,
    ) {
        add(name, help, emptyList()) { action() }
    }

    /** A command with one argument. */
    public fun <A> command(
        name: String,
        a: ConsoleArg<A>,
        help: String = "",
        action: (A) -> Unit,
    ) {
        // The cast is unchecked: it relies on the parser putting, at index 0, the value produced
        // by argument a's own parse.
        add(name, help, listOf(a)) { values -> @Suppress("UNCHECKED_CAST") action(values[0] as A) }
    }

    /** A command with two arguments. */
    public fun <A, B> command(
        name: String,
        a: ConsoleArg<A>,
        b: ConsoleArg<B>,
        help: String = "",
        action: (A, B) -> Unit,
    ) {
        // Values arrive in declaration order, so values[0] belongs to a and values[1] to b; reordering
        // the list breaks the casts.
        add(name, help, listOf(a, b)) { values ->
            @Suppress("UNCHECKED_CAST")
            action(values[0] as A, values[1] as B)
        }
    }

    /** A command with three arguments. */
    public fun <A, B, C> command(
        name: String,
        a: ConsoleArg<A>,
        b: ConsoleArg<B>,
        c: ConsoleArg<C>,
        help: String = "",
        action: (A, B, C) -> Unit,
    ) {
        add(name, help, listOf(a, b, c)) { values ->
            @Suppress("UNCHECKED_CAST")
            action(values[0] as A, values[1] as B, values[2] as C)
        }
    }

    private fun add(
        name: String,
        help: String,
        args: List<ConsoleArg<*>>,
        run: (List<Any?>) -> Unit,
    ) {
        // Names are stored lowercased, so "Reset" and "reset" collide; whitespace is refused
        // because the line is split into whitespace-separated tokens.
        require(name.isNotBlank() && name.none { it.isWhitespace() }) {
            "a command is one word: \"$name\" is not"
        }
        // A required argument after an optional one could never be passed: the only way to its value is to get
        // every argument before it, and doing that *is* getting the optional ones too.
        require(
            args.indexOfFirst { it.optional }.let { first -> first < 0 || args.drop(first).all { it.optional } }
        ) {
            "$name: <${args.dropWhile { !it.optional }.first { !it.optional }.name}> comes after an argument with " +
                "a default, so nobody could ever pass it"
        }

        // Keeps the original help and argument list; only the name is normalised.
        val command = ConsoleCommand(name.lowercase(), help, args, run)
        // Lookup uses the lowercased name, so re-registering in any case replaces the earlier
        // command in its original position instead of appending a duplicate.
        val existing = into.indexOfFirst { it.name == command.name }
        if (existing >= 0) into[existing] = command else into.add(command)
    }
}
