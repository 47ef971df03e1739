/*
 * Drives a DebugWindow through its controls by tag and checks that each one writes through to the
 * bound property and shows its readout. It also checks that a section's collapsed state outlives
 * the section leaving composition, and that closing the window empties the shared layer. The
 * second test checks how WindowPlacementPolicy places and clamps a 200-wide box in an 800 × 600
 * root.
 */
package dev.ixrotix.composegl.debug

import androidx.compose.runtime.*
import dev.ixrotix.composegl.debug.DebugWindowTags.control
import dev.ixrotix.composegl.debug.DebugWindowTags.option
import dev.ixrotix.composegl.debug.DebugWindowTags.row
import dev.ixrotix.composegl.ui.geometry.Rect
import dev.ixrotix.composegl.ui.graphics.Colour
import dev.ixrotix.composegl.ui.layout.*
import dev.ixrotix.composegl.ui.modifier.*
import dev.ixrotix.composegl.ui.node.UiTree
import kotlin.test.*

class DebugWindowsTest {
    // Bound by property reference, so the controls write straight into these fields.
    var speed = 1f
    var count = 2
    var on = false
    var mode = Mode.Fast
    var tint = Colour.rgb(0u)

    @Test
    fun `window controls set and show properties`() {
        val state = DebugWindowsState()
        var runs = 0
        var open by mutableStateOf(true)
        var section by mutableStateOf(true)
        val t = tree {
            DebugWindows(state) {
                if (open) {
                    DebugWindow(state, "w", x = 0f, y = 0f) {
                        tweak("speed", ::speed, 0f..10f, step = 0.5f)
                        tweak("count", ::count, 0..10)
                        toggle("on", ::on)
                        choice("mode", ::mode, Mode.entries)
                        colour("tint", ::tint, alpha = false)
                        button("go") { runs++ }
                        if (section) CollapsingHeader("more", initiallyExpanded = true) { text("info", "x") }
                    }
                }
            }
        }
        // A drag to 0.75 of the width on 0..10 with step 0.5 gives 7.5.
        t.slide(t.node(control("w", "speed")), 0f, 0.75f)
        t.slide(t.node(control("w", "count")), 0f, 0.32f)
        // Clicks, in order: the toggle; the mode header, which opens the list; the Slow option;
        // and the tint swatch, which opens its channel rows.
        listOf(control("w", "on"), control("w", "mode"), option("w", "mode", "Slow"), control("w", "tint")).forEach(t::click)
        // Under the swatch's parent, child 1 is the R row, because the swatch is child 0 and R
        // comes first; the row's child 1 is its slider, after the label. A drag to the right end
        // sets R to 255.
        t.slide(t.node(control("w", "tint")).parent!!.drawOrder[1].drawOrder[1], 0f, 1f)
        t.click(control("w", "go"))
        assertEquals(listOf(7.5f, 3, true, Mode.Slow, Colour.rgb(0xFF0000u), 1), listOf(speed, count, on, mode, tint, runs))
        val readouts = listOf("7.5", "3", "#FF0000")
        // The readouts appear in tree order, one for each of the speed, count and tint controls.
        assertEquals(readouts, t.root.walk().flatMap { it.lines }.filter { it in readouts }.toList())

        // Collapses the section, then removes it from composition and adds it back.
        t.click(row("w", "more"))
        section = false
        t.drawAt(0)
        section = true
        t.drawAt(0)
        // info stays hidden, so the collapsed state was kept while the section was out of
        // composition.
        assertNull(t.find(control("w", "info")))
        open = false
        t.drawAt(0)
        assertEquals(emptyList(), state.layer!!.drawOrder)
    }

    // Places a 200-wide, zero-high box under the policy in an 800 × 600 root and returns its
    // bounds; NaN width or height leaves the child's own size.
    private fun place(x: Float, y: Float, width: Float = Float.NaN, height: Float = Float.NaN, minWidth: Float = 0f, rtl: Boolean = false) =
        UiTree(if (rtl) LayoutDirection.Rtl else LayoutDirection.Ltr).run {
            val policy = WindowPlacementPolicy(WindowPlacement(x, y), x, y, width, height, minWidth)
            setContent { Layout(measurePolicy = policy) { Box(Modifier.width(200f).testTag("frame")) } }
            frame(0, 800f, 600f)
            node("frame").boundsInRoot
        }

    @Test
    fun `placement rules`() {
        // Clamped so 32 pixels remain on screen: x = 800 − 32 = 768, y = 600 − 32 = 568.
        assertEquals(Rect(768f, 568f, 968f, 568f), place(1000f, 1000f))
        // x is held at 32 − 200 = −168, keeping 32 pixels of the box visible, while y is held at
        // 0.
        assertEquals(Rect(-168f, 0f, 32f, 0f), place(-500f, -9f))
        assertEquals(Rect(10f, 20f, 310f, 120f), place(10f, 20f, width = 300f, height = 100f))
        // A minimum width of 900 is capped at the root width of 800.
        assertEquals(Rect(0f, 0f, 800f, 0f), place(0f, 0f, minWidth = 900f))
        // In right-to-left layout x counts from the right edge: 800 − 100 − 200 = 500.
        assertEquals(Rect(500f, 0f, 700f, 0f), place(100f, 0f, rtl = true))
    }
}
