/*
 * Checks the two overlays against the Recording canvas. RedrawOverlay flashes the bounds of a node
 * whose content changed and fades the flash out over time. TextMetricsOverlay draws the chosen
 * guides for every text line and draws nothing once disabled.
 */
package dev.ixrotix.composegl.debug

import androidx.compose.runtime.*
import dev.ixrotix.composegl.ui.geometry.Rect
import dev.ixrotix.composegl.ui.layout.*
import dev.ixrotix.composegl.ui.modifier.*
import dev.ixrotix.composegl.ui.widget.Text
import kotlin.test.*

class OverlaysTest {
    @Test
    fun `changed node flashes and fades`() {
        var text by mutableStateOf("a")
        val t = tree {
            Box {
                Column {
                    Text(text, Modifier.testTag("changed"))
                    Box(Modifier.testTag("hidden")) { Text(text) }
                    Text("still")
                }
                RedrawOverlay(enabled = true)
            }
        }
        // Sets the time the change is measured from.
        t.drawAt(600)
        // With alpha 0 the hidden box's text gets no flash, even though its content changes too.
        t.node("hidden").alpha = 0f
        text = "b"
        // Keeps only the draws whose RGB bits equal the flash colour, and pairs each bound with
        // its alpha.
        val flashes = listOf(1000L, 1125L, 1500L).map { ms ->
            t.drawAt(ms).drawn.filter { it.third.argb and 0xFFFFFFu == 0xFF00FFu }.map { it.second to (it.third.argb shr 24).toInt() }
        }
        val changed = t.node("changed").boundsInRoot
        // The flash is full at first, down to 191, about three quarters of 255, 125 ms later, and
        // gone by 500 ms.
        assertEquals(listOf(listOf(changed to 255), listOf(changed to 191), emptyList()), flashes)
    }

    @Test
    fun `chosen guides on each line`() {
        var enabled by mutableStateOf(true)
        val t = tree {
            Box {
                Text("a\nbc")
                TextMetricsOverlay(enabled, setOf(TextGuide.LineBox, TextGuide.Baseline, TextGuide.Descent))
            }
        }
        // Each 16-high line has, in this order, its box border, a one-pixel baseline at 12 and a
        // one-pixel descent line at 15; both lines are 15 wide, the width of the wider line.
        val expected = listOf(0f, 16f).flatMap { top ->
            listOf(
                Triple("border", Rect(0f, top, 15f, top + 16f), TextMetricsColours.LineBox),
                Triple("rect", Rect(0f, top + 12f, 15f, top + 13f), TextMetricsColours.Baseline),
                Triple("rect", Rect(0f, top + 15f, 15f, top + 16f), TextMetricsColours.Descent),
            )
        }
        assertEquals(expected, t.drawAt(0).drawn)
        enabled = false
        // Text itself draws no rect or border, so when disabled the recording is empty.
        assertEquals(emptyList(), t.drawAt(0).drawn)
    }
}
