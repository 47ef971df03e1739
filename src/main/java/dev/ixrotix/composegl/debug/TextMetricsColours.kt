/*
 * Holds one fixed colour per TextGuide entry, so each guide line can be told apart by its colour.
 */
package dev.ixrotix.composegl.debug

import dev.ixrotix.composegl.ui.graphics.Colour

/**
 * One colour per [TextGuide].
 */
internal object TextMetricsColours {
    val LineBox = Colour.rgb(0x00FFFFu)
    val Ascent = Colour.rgb(0xFF0000u)
    val CapHeight = Colour.rgb(0xFF9900u)
    val Baseline = Colour.rgb(0x00FF00u)
    val Descent = Colour.rgb(0x3355FFu)
}
