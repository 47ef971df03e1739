/*
 * Checks the debug console end to end: a command list is built with commands, text is typed into
 * the prompt, a suggestion is clicked, and the log is read back through the filter. The second
 * test calls parse and suggestions directly to pin down case handling, default arguments and the
 * exact error messages.
 */
package dev.ixrotix.composegl.debug

import kotlin.test.*

class ConsoleTest {
    @Test
    fun `typed line completes, runs, logs and filters`() {
        val runs = mutableListOf<Any>()
        val t = tree { Console(commands { command("scale", floatArg("factor"), intArg("times", 1)) { f, n -> runs.add(listOf(f, n)) } }) }
        t.click(ConsoleTags.Prompt)
        "sc".forEach(t::type)
        // Clicking the first suggestion completes "sc" into the command name before the argument
        // is typed.
        t.click(ConsoleTags.suggestion(0))
        " 2.5\nscale x\n".forEach(t::type)
        // Only the valid line ran, and the optional times argument took its default of 1.
        assertEquals(listOf<Any>(listOf(2.5f, 1)), runs)
        t.click(ConsoleTags.Filter)
        t.type('x')
        t.frame(0, 400f, 300f)
        val log = t.node(ConsoleTags.Log).drawOrder.flatMap { it.lines }
        // With x in the filter, the log keeps only these two lines: the echo of the failed input
        // and its error.
        assertEquals(listOf("> scale x", "scale: <factor> is a float, not \"x\""), log)
    }

    @Test
    fun `parse rules`() {
        val list = commands { command("Set", stringArg("name"), enumArg("mode", Mode.Fast)) { _: String, _: Mode -> } }
        // Command names match in any case, and the omitted trailing enum argument takes its
        // default, Fast.
        assertEquals(listOf("a", Mode.Fast), assertIs<ConsoleParse.Ready>(parse(list, "SET a")).values)
        assertEquals(listOf("a", Mode.Slow), assertIs<ConsoleParse.Ready>(parse(list, "set a slow")).values)
        assertEquals(ConsoleParse.Blank, parse(list, "  "))
        val failures = listOf("get a", "set a quick", "set", "set a slow b").map { assertIs<ConsoleParse.Failed>(parse(list, it)).message }
        // The messages use the lower-case name "set" even though the command was registered as
        // "Set".
        assertEquals(listOf("unknown command: get", "set: <mode> is a Mode, not \"quick\"", "set: missing <name>", "set takes 2 argument(s)"), failures)
        // Enum suggestions match the typed prefix without regard to case and list the constants in
        // declaration order.
        assertEquals(listOf("Slow", "Still"), suggestions(list, "set a s"))
        assertEquals(listOf("set"), suggestions(list, "s"))
        // A required argument after an optional one is rejected when the list is built.
        assertFailsWith<IllegalArgumentException> { commands { command("x", intArg("a", 1), intArg("b")) { _, _ -> } } }
    }
}
