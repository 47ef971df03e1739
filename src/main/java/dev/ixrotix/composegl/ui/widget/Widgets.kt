/*
 * Builds the basic widgets as single nodes, or as a Column of nodes, each with a painter, an
 * optional measure policy, a TextSpec for its text and a pointer or key modifier for input. Values
 * never change inside a widget: each change goes out through a callback, and it only shows once
 * the caller passes the new value back. Dropdown, ColourPickerButton and CollapsingHeader each
 * remember their own open flag. All boxes are drawn by painters from box, and all colours come
 * from Palette.
 */
package dev.ixrotix.composegl.ui.widget

import androidx.compose.runtime.*
import dev.ixrotix.composegl.ui.geometry.Rect
import dev.ixrotix.composegl.ui.graphics.Colour
import dev.ixrotix.composegl.ui.graphics.UiCanvas
import dev.ixrotix.composegl.ui.layout.*
import dev.ixrotix.composegl.ui.modifier.*
import dev.ixrotix.composegl.ui.node.Node
import dev.ixrotix.composegl.ui.node.TextSpec
import kotlin.math.max
import kotlin.math.roundToInt

/** The one colour table; a text style's last part picks its colour. */
internal object Palette {
    val text = Colour.rgb(0xE8E8E8u)
    val edge = Colour.rgb(0x6A7484u)
    val active = Colour.rgb(0x2F78C0u)
    val window = Colour.rgb(0x1E2228u)
    private val styles = mapOf("label" to Colour.rgb(0xA8B0BCu), "value" to Colour.rgb(0x8FD0FFu))

    /**
     * Only the part after the last dot counts, so "debug.label" and "label" both give the label
     * colour; a style with no dot is used whole, and "" or an unknown name falls back to text.
     */
    fun of(style: String): Colour = styles[style.substringAfterLast('.')] ?: text
}

/**
 * Fills the rect first and then draws the border, so the one-pixel edge stays on top of the fill.
 */
private fun box(fill: Colour): (UiCanvas, Rect) -> Unit = { canvas, rect ->
    canvas.rect(rect, fill)
    canvas.border(rect, Palette.edge, 1f)
}

// Shared, so a recomposition that keeps the state keeps the painter.
private val IdleBox = box(Colour.rgb(0x3A4250u))
private val ActiveBox = box(Palette.active)
private val FieldBox = box(Colour.rgb(0x15181Cu))

/**
 * Lays out no children and takes the larger of minWidth and the incoming minimum width, with a
 * fixed height; for example, minWidth 32 against a minimum of 100 gives 100 wide.
 */
private fun size(minWidth: Float, height: Float) = MeasurePolicy { _, constraints -> layout(max(minWidth, constraints.minWidth), height) {} }

private val ToggleSize = size(32f, 16f)

/** Text; a line that does not fit is cut and ends in [overflow]. */
@Composable
public fun Text(
    text: String,
    modifier: Modifier = Modifier,
    style: String = "",
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    overflow: String = "",
    alignment: HorizontalAlignment = HorizontalAlignment.Start,
) {
    Node(modifier, text = TextSpec(text, Palette.of(style), softWrap, maxLines, overflow, alignment))
}

/** A boxed, centred [label] that runs [onClick]. */
@Composable
public fun Button(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Node(modifier.pointer(click = onClick), painter = IdleBox, text = TextSpec(label, Palette.text, alignment = HorizontalAlignment.Centre))
}

/** A switch, filled when [checked]; a click flips it. */
@Composable
public fun Toggle(checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    // Sends the negation of the current checked value, so repeated clicks only alternate if the
    // caller feeds each new value back.
    Node(modifier.pointer(click = { onCheckedChange(!checked) }), ToggleSize, if (checked) ActiveBox else IdleBox)
}

/** A press or drag sets the value from x, snapped to [step] when above 0. */
@Composable
public fun Slider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    range: ClosedFloatingPointRange<Float> = 0f..1f,
    step: Float = 0f,
    minWidth: Float = 80f,
) {
    val span = range.endInclusive - range.start
    // Fraction of the bar to fill, clamped so values outside range still draw; for example, value
    // 5 on 0..10 fills half.
    val filled = ((value - range.start) / span).coerceIn(0f, 1f)
    // Maps the press x to a fraction of the bounds, scales it by span, and snaps it relative to
    // range.start; with step 4 on 0..10 a press at the right end gives 10/4 = 2.5, which rounds to
    // 3, and 3 × 4 = 12 is capped at 10.
    val set = { x: Float, _: Float, bounds: Rect ->
        val raw = ((x - bounds.left) / bounds.width).coerceIn(0f, 1f) * span
        onValueChange(range.start + if (step > 0f) ((raw / step).roundToInt() * step).coerceAtMost(span) else raw)
    }
    // The measure policy is rebuilt only when minWidth changes; the painter lays the active fill
    // over the left part of the idle box.
    Node(modifier.pointer(press = set), remember(minWidth) { size(minWidth, 16f) }, painter = { canvas, rect ->
        IdleBox(canvas, rect)
        ActiveBox(canvas, rect.copy(right = rect.left + rect.width * filled))
    })
}

/** A click opens the [options] below [selected]; a click on one selects it. */
@Composable
public fun <T> Dropdown(options: List<T>, selected: T, onSelect: (T) -> Unit, modifier: Modifier = Modifier, content: @Composable (T) -> Unit) {
    // Kept across recompositions, so the list stays open until the header is clicked again or an
    // option is picked.
    var open by remember { mutableStateOf(false) }
    Column(modifier) {
        Node(Modifier.fillMaxWidth().pointer(click = { open = !open }), painter = if (open) ActiveBox else IdleBox) { content(selected) }
        if (open) {
            for (option in options) {
                val pick = { onSelect(option); open = false }
                // The selected option is drawn in the idle colour and every other option in the
                // field colour; picking an option reports it and then closes the list.
                Node(Modifier.fillMaxWidth().pointer(click = pick), painter = if (option == selected) IdleBox else FieldBox) { content(option) }
            }
        }
    }
}

/**
 * Bit shift of each channel within argb; alpha comes last, so take(3) leaves it out.
 */
private val Channels = listOf("R" to 16, "G" to 8, "B" to 0, "A" to 24)

/** A swatch; a click opens a slider for each channel below it. */
@Composable
public fun ColourPickerButton(
    value: Colour,
    onValueChange: (Colour) -> Unit,
    includeAlpha: Boolean = true,
    modifier: Modifier = Modifier,
    previewSize: Float = 20f,
) {
    var open by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(2f)) {
        // The caller's modifier goes on the swatch, not on the Column, and the swatch painter is
        // built from the current value on each composition.
        Node(modifier.pointer(click = { open = !open }), remember(previewSize) { size(previewSize, previewSize) }, box(value))
        if (open) {
            for ((name, shift) in Channels.take(if (includeAlpha) 4 else 3)) {
                Row(horizontalArrangement = Arrangement.spacedBy(4f), verticalAlignment = VerticalAlignment.Centre) {
                    Text(name, style = "label")
                    // Reads the channel as (argb shr shift) and 0xFF, and on change clears just
                    // that byte and ORs in the rounded slider value; for example, setting G to
                    // 0xAB in 0xFF102030 gives 0xFF10AB30.
                    Slider(
                        value = (value.argb shr shift and 0xFFu).toFloat(),
                        onValueChange = { onValueChange(Colour(value.argb and (0xFFu shl shift).inv() or (it.roundToInt().toUInt() shl shift))) },
                        range = 0f..255f,
                        step = 1f,
                        minWidth = 100f,
                    )
                }
            }
        }
    }
}

/** A bar whose click shows or hides [content]. */
@Composable
public fun CollapsingHeader(
    title: String,
    initiallyExpanded: Boolean = false,
    onToggle: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // initiallyExpanded is read only on the first composition, because remember has no key.
    var open by remember { mutableStateOf(initiallyExpanded) }
    Column(modifier, Arrangement.spacedBy(4f)) {
        // Flips the flag first, so onToggle gets the new state.
        val toggle = {
            open = !open
            onToggle(open)
        }
        Node(Modifier.fillMaxWidth().pointer(click = toggle), painter = if (open) ActiveBox else IdleBox, text = TextSpec((if (open) "- " else "+ ") + title, Palette.text))
        if (open) content()
    }
}

/** A typed character appends, `'\b'` deletes, `'\n'` runs [onSubmit]. */
@Composable
public fun TextField(value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier, onSubmit: () -> Unit = {}) {
    // Edits only at the end of the string; '\n' is never appended, and '\b' on an empty value
    // gives "" again.
    val key = { ch: Char ->
        when (ch) {
            '\n' -> onSubmit()
            '\b' -> onValueChange(value.dropLast(1))
            else -> onValueChange(value + ch)
        }
    }
    Node(modifier.keys(key), painter = FieldBox, text = TextSpec(value, Palette.text, softWrap = false))
}
