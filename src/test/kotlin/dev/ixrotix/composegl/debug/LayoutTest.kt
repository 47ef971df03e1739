package dev.ixrotix.composegl.debug

import dev.ixrotix.composegl.ui.geometry.Rect
import dev.ixrotix.composegl.ui.layout.*
import dev.ixrotix.composegl.ui.modifier.*
import dev.ixrotix.composegl.ui.widget.Text
import kotlin.test.Test
import kotlin.test.assertEquals

class LayoutTest {
    @Test
    fun `row, column and box placement`() {
        val t = tree {
            Column(Modifier.testTag("column"), Arrangement.spacedBy(4f)) {
                Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10f), VerticalAlignment.Centre) {
                    Text("ab", Modifier.testTag("a"))
                    Box(Modifier.weight(1f).testTag("weighted"))
                    Text("x\ny", Modifier.width(30f).testTag("c"))
                }
                Box(Modifier.width(50f)) { Text("z", Modifier.testTag("z")) }
            }
        }
        // The row is 32 high because of the two-line "c", so "a" is centred at (32 − 16) / 2 = 8.
        // The weighted box takes the space between the gaps, from 15 + 10 = 25 to 400 − 30 − 10 =
        // 360, with zero height at 16. "z" starts at 32 + 4 = 36.
        val expected = mapOf(
            "a" to Rect(0f, 8f, 15f, 24f),
            "weighted" to Rect(25f, 16f, 360f, 16f),
            "c" to Rect(370f, 0f, 400f, 32f),
            "z" to Rect(0f, 36f, 7.5f, 52f),
            "column" to Rect(0f, 0f, 400f, 52f),
        )
        assertEquals(expected, expected.mapValues { t.node(it.key).boundsInRoot })
    }
}
