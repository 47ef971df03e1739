/*
 * Lays out debug controls as labelled rows and binds each one to a value and a change callback.
 * Each property-bound overload destructures a value and setter from `rememberProperty` and passes
 * them to its value-taking twin. That twin wraps the widget in `row`, which puts the fixed-width
 * label on the left and the control in the remaining space. Test tags come from `DebugWindowTags`
 * and are keyed by window and label, so repeating a label in one window repeats its tags.
 * `CollapsingHeader` stores its open state in the shared `DebugWindowsState` and runs its content
 * in this same scope.
 */
package dev.ixrotix.composegl.debug

import androidx.compose.runtime.Composable
import dev.ixrotix.composegl.ui.graphics.Colour
import dev.ixrotix.composegl.ui.layout.Arrangement
import dev.ixrotix.composegl.ui.layout.Box
import dev.ixrotix.composegl.ui.layout.Column
import dev.ixrotix.composegl.ui.layout.HorizontalAlignment
import dev.ixrotix.composegl.ui.layout.Row
import dev.ixrotix.composegl.ui.layout.VerticalAlignment
import dev.ixrotix.composegl.ui.modifier.Modifier
import dev.ixrotix.composegl.ui.modifier.fillMaxWidth
import dev.ixrotix.composegl.ui.modifier.testTag
import dev.ixrotix.composegl.ui.modifier.weight
import dev.ixrotix.composegl.ui.modifier.width
import dev.ixrotix.composegl.ui.widget.Button
import dev.ixrotix.composegl.ui.widget.CollapsingHeader
import dev.ixrotix.composegl.ui.widget.ColourPickerButton
import dev.ixrotix.composegl.ui.widget.Dropdown
import dev.ixrotix.composegl.ui.widget.Slider
import dev.ixrotix.composegl.ui.widget.Text
import dev.ixrotix.composegl.ui.widget.Toggle
import kotlin.math.roundToInt
import kotlin.reflect.KMutableProperty0

/**
 * The content scope of a debug window: layout rows plus the typed wiring helpers that bind
 * controls to state.
 *
 * Every control comes in two flavours. The property-bound flavour reads and writes a
 * [KMutableProperty0]; the value-taking flavour takes the current value and a change callback.
 */
public class DebugWindowScope internal constructor(
    private val state: DebugWindowsState,
    private val window: String,
    /** the width the labels are aligned to, shared across the whole window */
    public val labelWidth: Float,
    private val style: String,
) {

    /**
     * The label column is always `labelWidth` wide, so every control in the window starts at the
     * same x position.
     */
    @Composable
    public fun row(label: String, control: @Composable () -> Unit) {
        Row(
            modifier = Modifier.fillMaxWidth().testTag(DebugWindowTags.row(window, label)),
            horizontalArrangement = Arrangement.spacedBy(8f),
            verticalAlignment = VerticalAlignment.Centre,
        ) {
            // The label stays on one line and long labels are cut with "...", so a long label
            // never pushes its control out of line.
            Text(
                label,
                modifier = Modifier.width(labelWidth),
                style = "$style.label",
                softWrap = false,
                maxLines = 1,
                overflow = "...",
            )
            // `weight(1f)` gives the control whatever width is left after the label and the 8f
            // gap.
            Box(modifier = Modifier.weight(1f)) { control() }
        }
    }

    // region tweak

    @Composable
    public fun tweak(
        label: String,
        property: KMutableProperty0<Float>,
        range: ClosedFloatingPointRange<Float>,
        step: Float = 0f,
    ) {
        // Reading through the value overload means both flavours render and tag the control the
        // same way.
        val (value, set) = property.rememberProperty()
        tweak(label, value, set, range, step)
    }

    @Composable
    public fun tweak(
        label: String,
        value: Float,
        onValueChange: (Float) -> Unit,
        range: ClosedFloatingPointRange<Float>,
        step: Float = 0f,
    ) {
        row(label) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8f),
                verticalAlignment = VerticalAlignment.Centre,
            ) {
                // The slider takes all width beside the readout but never shrinks below 120f.
                Slider(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier
                        .weight(1f)
                        .testTag(DebugWindowTags.control(window, label)),
                    range = range,
                    step = step,
                    minWidth = 120f,
                )
                // The readout has a fixed width of 44f, so sliders in different rows line up. Its
                // text comes from `formatTweak`, which also receives the step.
                Text(
                    formatTweak(value, step),
                    modifier = Modifier.width(44f),
                    style = "$style.value",
                    alignment = HorizontalAlignment.End,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
    }

    @Composable
    public fun tweak(label: String, property: KMutableProperty0<Int>, range: IntRange, step: Int = 1) {
        // This works like the float property overload, but the value arrives at the integer
        // overload below.
        val (value, set) = property.rememberProperty()
        tweak(label, value, set, range, step)
    }

    /** An integer control. Slider positions are rounded to whole values before they are reported. */
    @Composable
    public fun tweak(
        label: String,
        value: Int,
        onValueChange: (Int) -> Unit,
        range: IntRange,
        step: Int = 1,
    ) {
        // This throws during composition when step is 0 or negative. The float overload accepts
        // 0f, but whole-number sliders need a positive step.
        require(step >= 1) { "a step has to be at least 1, was $step" }
        // The control reuses the float slider. For example, with value 3 a slider report of 3.4
        // rounds to 3 and is dropped because it is unchanged, while 3.6 rounds to 4 and is
        // reported. An IntRange 0..10 becomes 0f..10f.
        tweak(
            label = label,
            value = value.toFloat(),
            onValueChange = { changed ->
                val whole = changed.roundToInt()
                if (whole != value) onValueChange(whole)
            },
            range = range.first.toFloat()..range.last.toFloat(),
            step = step.toFloat(),
        )
    }

    // endregion

    // region toggle

    @Composable
    public fun toggle(label: String, property: KMutableProperty0<Boolean>) {
        // The property is read and written through the pair returned by `rememberProperty`.
        val (value, set) = property.rememberProperty()
        toggle(label, value, set)
    }

    @Composable
    public fun toggle(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
        // The switch sits in the row's control slot and is tagged with the same window and label
        // key as the other controls.
        row(label) {
            Toggle(
                checked = checked,
                onCheckedChange = onCheckedChange,
                modifier = Modifier.testTag(DebugWindowTags.control(window, label)),
            )
        }
    }

    // endregion

    // region choice

    @Composable
    public fun <T> choice(
        label: String,
        property: KMutableProperty0<T>,
        options: List<T>,
        name: (T) -> String = { it.toString() },
    ) {
        // Selection changes from the dropdown are written back through the returned setter.
        val (value, set) = property.rememberProperty()
        choice(label, value, set, options, name)
    }

    @Composable
    public fun <T> choice(
        label: String,
        selected: T,
        onSelect: (T) -> Unit,
        options: List<T>,
        name: (T) -> String = { it.toString() },
    ) {
        row(label) {
            // The dropdown fills the control slot. Each option is drawn by the lambda below using
            // `name`.
            Dropdown(
                options = options,
                selected = selected,
                onSelect = onSelect,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(DebugWindowTags.control(window, label)),
            ) { option ->
                val title = name(option)
                // Option tags use the displayed title, so two options with the same name get the
                // same tag.
                Text(
                    title,
                    modifier = Modifier.testTag(DebugWindowTags.option(window, label, title)),
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
    }

    // endregion

    // region colour

    @Composable
    public fun colour(label: String, property: KMutableProperty0<Colour>, alpha: Boolean = true) {
        // The `alpha` flag is passed through unchanged to the value overload.
        val (value, set) = property.rememberProperty()
        colour(label, value, set, alpha)
    }

    @Composable
    public fun colour(
        label: String,
        value: Colour,
        onValueChange: (Colour) -> Unit,
        alpha: Boolean = true,
    ) {
        row(label) {
            Row(verticalAlignment = VerticalAlignment.Centre, horizontalArrangement = Arrangement.spacedBy(8f)) {
                // `includeAlpha` follows the `alpha` flag, so pickers opened without alpha do not
                // offer it.
                ColourPickerButton(
                    value = value,
                    onValueChange = onValueChange,
                    includeAlpha = alpha,
                    modifier = Modifier.testTag(DebugWindowTags.control(window, label)),
                    previewSize = 20f,
                )
                // `hexOf` receives the same `alpha` flag, so the readout matches what the picker
                // edits.
                Text(hexOf(value, alpha), style = "$style.value", softWrap = false, maxLines = 1)
            }
        }
    }

    // endregion

    // region button, text, header

    @Composable
    public fun button(label: String, onClick: () -> Unit) {
        // The button is not wrapped in `row`, so it has no label column and spans the full width.
        // The label serves as both its text and its tag key.
        Button(
            label = label,
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().testTag(DebugWindowTags.control(window, label)),
        )
    }

    @Composable
    public fun text(label: String, value: String) {
        row(label) {
            // This is a read-only value shown in the control slot. Text that does not fit on one
            // line is not wrapped.
            Text(
                value,
                modifier = Modifier.testTag(DebugWindowTags.control(window, label)),
                style = "$style.value",
                softWrap = false,
                maxLines = 1,
            )
        }
    }

    /** A section break whose open state is kept in the window state. */
    @Composable
    public fun CollapsingHeader(
        title: String,
        initiallyExpanded: Boolean = false,
        content: @Composable DebugWindowScope.() -> Unit,
    ) {
        // The stored state wins over `initiallyExpanded`, which only applies when none is stored
        // for this window and title. Headers sharing a title in one window share their open state.
        val open = state.isSectionOpen(window, title, initiallyExpanded)
        // The `onToggle` and `modifier` arguments make this call resolve to the imported widget
        // rather than to this member. Each toggle is written back to the window state.
        CollapsingHeader(
            title = title,
            initiallyExpanded = open,
            onToggle = { next -> state.setSectionOpen(window, title, next) },
            modifier = Modifier.fillMaxWidth().testTag(DebugWindowTags.row(window, title)),
        ) {
            // The content runs with this same scope, so nested rows keep the window, `labelWidth`
            // and style of the enclosing window.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(4f),
            ) { content(this@DebugWindowScope) }
        }
    }

    // endregion
}
