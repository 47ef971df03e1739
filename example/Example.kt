/*
 * The example program shows a preview of a few settings, a console that sets them by command, and
 * a draggable debug window that edits the same top-level states. Controls and commands both write
 * these states, so any edit recomposes the preview. The two overlays come last in the Box, so they
 * draw over everything before them.
 */
package dev.ixrotix.composegl.example

import androidx.compose.runtime.*
import dev.ixrotix.composegl.debug.*
import dev.ixrotix.composegl.host.runWindow
import dev.ixrotix.composegl.ui.graphics.Colour
import dev.ixrotix.composegl.ui.layout.*
import dev.ixrotix.composegl.ui.modifier.*
import dev.ixrotix.composegl.ui.widget.*

enum class Shape { Square, Dot, Tile }

// The settings, in state so that each change redraws the screen.
var size by mutableFloatStateOf(2f)
var count by mutableIntStateOf(3)
var bright by mutableStateOf(false)
var shape by mutableStateOf(Shape.Square)
var tint by mutableStateOf(Colour.rgb(0x40A0E0u))
var redraw by mutableStateOf(false)
var metrics by mutableStateOf(false)

/** A screen of settings, a debug window bound to them, and a console that sets them. */
fun main() {
    // Arguments are parsed before a block runs. "size" has a default of 2, so typing "size" alone
    // sets 2, while "count" with no number only logs "count: missing <n>".
    val commands = commands {
        command("count", intArg("n")) { count = it }
        command("shape", enumArg<Shape>("shape")) { shape = it }
        command("size", floatArg("size", 2f)) { size = it }
    }
    val windows = DebugWindowsState()
    runWindow("debug tools", 900, 560) {
        Box {
            DebugWindows(windows) {
                Column(Modifier.width(440f), Arrangement.spacedBy(6f)) {
                    Text("$count ${shape}s, size $size", style = if (bright) "screen.value" else "")
                    Row(horizontalArrangement = Arrangement.spacedBy(4f)) {
                        // Each preview is size times ten pixels, so the default size 2 gives
                        // 20-pixel buttons, and count 0 shows no buttons at all.
                        repeat(count) { ColourPickerButton(tint, { tint = it }, previewSize = size * 10f) }
                    }
                    Console(commands, Modifier.fillMaxWidth())
                }
                DebugWindow(windows, "Settings", x = 480f) {
                    // Each row takes a property reference to a top-level state, so it both reads
                    // the value and writes it back.
                    tweak("size", ::size, 1f..5f, step = 0.5f)
                    tweak("count", ::count, 0..12)
                    toggle("bright", ::bright)
                    choice("shape", ::shape, Shape.entries)
                    colour("tint", ::tint)
                    // Only count is restored; the other settings keep their values.
                    button("reset") { count = 3 }
                    text("try typing", "count 7")
                    CollapsingHeader("Overlays", initiallyExpanded = true) {
                        toggle("redraw flash", ::redraw)
                        toggle("text metrics", ::metrics)
                    }
                }
            }
            // These come after DebugWindows in the Box, and a node draws its children in order, so
            // the overlays paint over the windows.
            RedrawOverlay(redraw)
            TextMetricsOverlay(metrics)
        }
    }
}
