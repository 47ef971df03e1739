package dev.ixrotix.composegl.ui.graphics

import dev.ixrotix.composegl.ui.geometry.Rect
import kotlin.math.roundToInt

/** A colour packed as ARGB, eight bits a channel. */
@JvmInline
public value class Colour(public val argb: UInt) {
    /** This colour with its alpha multiplied by [factor]. */
    public fun scaleAlpha(factor: Float): Colour =
        Colour((argb and 0xFFFFFFu) or ((argb shr 24).toFloat() * factor.coerceIn(0f, 1f)).roundToInt().toUInt().shl(24))

    /**
     * rgb forces full alpha: rgb(0x40A0E0u) packs as 0xFF40A0E0.
     */
    public companion object {
        /** An opaque colour from `0xRRGGBB`. */
        public fun rgb(rgb: UInt): Colour = Colour(0xFF000000u or rgb)
    }
}

/** What a renderer draws with, in root pixels. */
public interface UiCanvas {
    public fun rect(rect: Rect, colour: Colour)
    public fun border(rect: Rect, colour: Colour, strokeWidth: Float)
    public fun text(text: String, x: Float, baseline: Float, colour: Colour)
}

/** The metrics of the one font: fixed-cell monospace, each glyph [advance] wide. */
public object UiFont {
    /**
     * Every glyph is 7.5 wide, so a 440-wide box holds 58 columns.
     */
    public const val advance: Float = 7.5f
    /**
     * With these values a line's baseline sits 12 below its top: (16 + 11 - 3) / 2.
     */
    public const val lineHeight: Float = 16f
    public const val ascent: Float = 11f
    public const val capHeight: Float = 8f
    public const val descent: Float = 3f

    /** From a line's top to its baseline. */
    public const val baseline: Float = (lineHeight + ascent - descent) / 2f
}
