/*
 * Debug tooling on top of the node tree: floating windows, a command console and overlay painters.
 * DebugWindows makes one layer node and attaches it to a DebugWindowsState. Each DebugWindow
 * composes its frame into its own node through a child Composition and registers that node, so the
 * layer lists windows in registration order whether they register before or after the host
 * attaches. On the console path, submit runs tokenize then parse, and the suggestion row runs
 * tokenize then suggestions on every recomposition. Overlay nodes fill their parent and hand their
 * painter a reference back to the node, so it can walk the whole tree.
 */
package dev.ixrotix.composegl.debug

import androidx.compose.runtime.*
import dev.ixrotix.composegl.ui.debug.DebugOverlay
import dev.ixrotix.composegl.ui.geometry.Rect
import dev.ixrotix.composegl.ui.graphics.*
import dev.ixrotix.composegl.ui.layout.*
import dev.ixrotix.composegl.ui.modifier.*
import dev.ixrotix.composegl.ui.node.*
import dev.ixrotix.composegl.ui.widget.*
import java.math.RoundingMode
import kotlin.reflect.KMutableProperty0

/** A registered window and the node its composition fills. */
public class WindowEntry internal constructor(internal val node: UiNode)

/** The windows a [DebugWindows] host shows, and their sections' open state. */
public class DebugWindowsState {
    /**
     * Kept in registration order even with no layer attached, so attach can replay it.
     */
    private val windows = mutableListOf<WindowEntry>()
    /**
     * Keyed by window title and section title; two windows with the same title share their section
     * states.
     */
    private val sections = mutableMapOf<Pair<String, String>, Boolean>()
    /**
     * Null while no host is attached; register and unregister then only change the list.
     */
    internal var layer: UiNode? = null; private set

    internal fun register(entry: WindowEntry) {
        windows += entry
        // Appended last, so a window registered later draws over earlier ones and is hit-tested
        // first.
        layer?.let { it.insert(it.drawOrder.size, entry.node) }
    }

    internal fun unregister(entry: WindowEntry) {
        windows -= entry
        // The index is looked up at call time, because earlier removals shift the positions of the
        // remaining nodes.
        layer?.let { it.remove(it.drawOrder.indexOf(entry.node), 1) }
    }

    internal fun attach(layer: UiNode) {
        this.layer = layer
        // Replays windows registered before the host existed, in their original order.
        windows.forEach { layer.insert(layer.drawOrder.size, it.node) }
    }

    internal fun hostLeft() {
        // Empties the layer but keeps the list, so a later attach restores every window.
        layer?.let { it.remove(0, it.drawOrder.size) }
        layer = null
    }

    /**
     * The default applies only until a section's state has been set once.
     */
    internal fun isSectionOpen(window: String, title: String, default: Boolean): Boolean = sections[window to title] ?: default

    internal fun setSectionOpen(window: String, title: String, open: Boolean) {
        sections[window to title] = open
    }
}

/** Test tags of the parts of debug windows. */
public object DebugWindowTags {
    /**
     * For example, row("Settings", "size") gives "Settings/row/size".
     */
    public fun row(window: String, label: String): String = "$window/row/$label"

    public fun control(window: String, label: String): String = "$window/control/$label"

    public fun option(window: String, label: String, option: String): String = "$window/option/$label/$option"
}

/** A side of a window. */
public enum class WindowEdge { Left, Top, Right, Bottom }

/**
 * x and y are snapshot state, so a drag relayouts the window; screenWidth and screenHeight start
 * at 0 and bound dragTo.
 */
internal class WindowPlacement(x: Float, y: Float) {
    var x by mutableFloatStateOf(x)
    var y by mutableFloatStateOf(y)
    var screenWidth = 0f
    var screenHeight = 0f
    private var grab = 0f to 0f

    /**
     * Stores the pointer's offset from the window corner, so the same point stays under the
     * pointer while dragging.
     */
    fun grab(x: Float, y: Float) { grab = x - this.x to y - this.y }

    // Keeps the title bar on screen as the policy does.
    fun dragTo(x: Float, y: Float) {
        // Example: screenWidth 900, grab offset 10, pointer at 950 gives 940, capped to 868, so at
        // least 32 px stay visible. x has no lower bound, but y's upper bound is floored at 0, so
        // a screen under 32 px tall pins y at 0 instead of making coerceIn throw.
        this.x = (x - grab.first).coerceAtMost(screenWidth - 32f)
        this.y = (y - grab.second).coerceIn(0f, (screenHeight - 32f).coerceAtLeast(0f))
    }
}

/** Shows [content] with the windows of [state] in a layer above it. */
@Composable
public fun DebugWindows(state: DebugWindowsState, content: @Composable () -> Unit) {
    // Remembered, so the same layer node survives recomposition and stays the one attached to the
    // state.
    val layer = remember { UiNode() }
    DisposableEffect(state) {
        // Keyed on state, so a different state object gets this same layer attached to it.
        state.attach(layer)
        DebugWindowHostDisposer(state)
    }
    Box {
        content()
        // The factory returns the remembered layer, and the update block is empty, so it keeps
        // BoxPolicy. As the last child of the Box, it draws above content.
        ComposeNode<UiNode, UiApplier>({ layer }, {})
    }
}

/** A window in the host of [state], moved by its title bar; a NaN size fits the content. */
@Composable
public fun DebugWindow(
    state: DebugWindowsState,
    title: String,
    x: Float = 16f,
    y: Float = 16f,
    width: Float = 360f,
    height: Float = Float.NaN,
    labelWidth: Float = 120f,
    style: String = "debug",
    content: @Composable DebugWindowScope.() -> Unit,
) {
    // The parent context lets the window's separate Composition share the host's recomposer and
    // composition locals.
    val parent = rememberCompositionContext()
    // Only the first x and y are used; later changes to these parameters do not move a window that
    // is already shown.
    val placement = remember { WindowPlacement(x, y) }
    // The composition calls frame once, in the effect, so rememberUpdatedState passes it the
    // newest parameters and content without rebuilding the composition.
    val frame by rememberUpdatedState<@Composable () -> Unit> {
        // Room for a label, a 120-wide slider, its readout and the gaps.
        Layout(measurePolicy = WindowPlacementPolicy(placement, placement.x, placement.y, width, height, labelWidth + 196f)) {
            Node(Modifier, ColumnPolicy(4f), { canvas, rect -> canvas.rect(rect, Palette.window) }) {
                // The whole full-width title strip is the handle: press records the grab offset
                // and drag moves the window.
                val bar = Modifier.fillMaxWidth().pointer(press = { px, py, _ -> placement.grab(px, py) }, drag = { px, py, _ -> placement.dragTo(px, py) })
                Node(bar, painter = { canvas, rect -> canvas.rect(rect, Palette.active) }, text = TextSpec(title, Palette.text))
                DebugWindowScope(state, title, labelWidth, style).content()
            }
        }
    }
    // Keyed on state, so the entry, its node and its composition are made once per state, not once
    // per recomposition.
    DisposableEffect(state) {
        val entry = WindowEntry(UiNode())
        val composition = Composition(UiApplier(entry.node), parent)
        // Registered before setContent, so the node is already in the layer, and in the tree if
        // the layer is, when its content is applied.
        state.register(entry)
        composition.setContent { frame() }
        DebugWindowDisposer(state, entry, composition)
    }
}

@Composable
internal fun <T> KMutableProperty0<T>.rememberProperty(): Pair<T, (T) -> Unit> {
    // A plain property tells nobody of a write, so a write also bumps this.
    val writes = remember(this) { mutableIntStateOf(0) }
    // This read subscribes the caller to the counter, so the bump after set recomposes it and
    // get() is read again.
    writes.intValue
    return get() to { value: T ->
        set(value)
        writes.intValue++
    }
}

// As many decimals as the step has, or two when it is 0.
internal fun formatTweak(value: Float, step: Float): String {
    // Float.toBigDecimal works from the float's decimal string. A step of 0.5 gives one decimal
    // ("2.5"). A step of 10 gives scale −1, raised to 0. A step of 0 or less gives two decimals,
    // so 2.345 becomes "2.35" under HALF_UP.
    val decimals = if (step > 0f) step.toBigDecimal().stripTrailingZeros().scale().coerceAtLeast(0) else 2
    return value.toBigDecimal().setScale(decimals, RoundingMode.HALF_UP).toPlainString()
}

internal fun hexOf(colour: Colour, alpha: Boolean): String {
    // The alpha byte goes after RGB: Colour.rgb(0x40A0E0u) with alpha gives "#40A0E0FF", and
    // without it "#40A0E0".
    val rgb = "#%06X".format((colour.argb and 0xFFFFFFu).toInt())
    return if (alpha) rgb + "%02X".format((colour.argb shr 24).toInt()) else rgb
}

/** A registered command, its [name] lowercased. */
public class ConsoleCommand internal constructor(
    public val name: String,
    public val help: String,
    public val args: List<ConsoleArg<*>>,
    internal val run: (List<Any?>) -> Unit,
)

/** A declared argument; one with a default is [optional]. */
public class ConsoleArg<T> @PublishedApi internal constructor(
    public val name: String,
    @PublishedApi internal val type: ConsoleType,
    internal val default: T?,
) {
    /**
     * An argument is required exactly when its default is null.
     */
    public val optional: Boolean get() = default != null
}

/** A whole number. */
public fun intArg(name: String, default: Int? = null): ConsoleArg<Int> = ConsoleArg(name, ConsoleType("int", parse = String::toIntOrNull), default)

/** A decimal number. */
public fun floatArg(name: String, default: Float? = null): ConsoleArg<Float> =
    ConsoleArg(name, ConsoleType("float", parse = String::toFloatOrNull), default)

/** true or false. */
public fun boolArg(name: String, default: Boolean? = null): ConsoleArg<Boolean> =
    ConsoleArg(name, ConsoleType("bool", { listOf("true", "false") }) { it.lowercase().toBooleanStrictOrNull() }, default)

/** One word, as typed. */
public fun stringArg(name: String, default: String? = null): ConsoleArg<String> = ConsoleArg(name, ConsoleType("string", parse = { it }), default)

/** One of [E]'s constants, in any case. */
public inline fun <reified E : Enum<E>> enumArg(name: String, default: E? = null): ConsoleArg<E> {
    val values = enumValues<E>()
    // Matching ignores case, suggestions are the constant names, and the simple class name (for
    // example "Shape") names the type in error messages.
    return ConsoleArg(name, ConsoleType(E::class.simpleName.orEmpty(), { values.map { it.name } }) { text -> values.find { it.name.equals(text, true) } }, default)
}

/** The commands that [block] registers, in order. */
public inline fun commands(block: ConsoleScope.() -> Unit): List<ConsoleCommand> = mutableListOf<ConsoleCommand>().also { ConsoleScope(it).block() }

internal fun tokenize(line: String): List<ConsoleToken> =
    Regex("\\S+").findAll(line).map { ConsoleToken(it.value, it.range.first, it.range.last + 1) }.toList()

internal fun parse(commands: List<ConsoleCommand>, line: String): ConsoleParse {
    val tokens = tokenize(line)
    // An empty or all-whitespace line is Blank; the first word is lowercased before it is compared
    // with command names.
    val name = tokens.firstOrNull()?.text?.lowercase() ?: return ConsoleParse.Blank
    val command = commands.find { it.name == name } ?: return ConsoleParse.Failed("unknown command: $name")
    // Extra words fail here; missing words are settled argument by argument below.
    if (tokens.size - 1 > command.args.size) return ConsoleParse.Failed("$name takes ${command.args.size} argument(s)")
    val values = command.args.mapIndexed { i, arg ->
        val text = tokens.getOrNull(i + 1)?.text ?: return@mapIndexed arg.default ?: return ConsoleParse.Failed("$name: missing <${arg.name}>")
        arg.type.parse(text) ?: return ConsoleParse.Failed("$name: <${arg.name}> is a ${arg.type.typeName}, not \"$text\"")
    }
    return ConsoleParse.Ready(command, values)
}

/**
 * Only a token that reaches the end of the line is being typed, so "shape " (with a trailing
 * space) gives null.
 */
private fun typing(line: String): ConsoleToken? = tokenize(line).lastOrNull()?.takeIf { it.end == line.length }

internal fun suggestions(commands: List<ConsoleCommand>, line: String): List<String> {
    val tokens = tokenize(line)
    val current = typing(line)
    // "sh" gives index 0, which completes command names. "shape " gives 1 with an empty prefix,
    // and "shape sq" also gives 1, filtered by "sq" to "Square".
    val index = tokens.size - if (current == null) 0 else 1
    val command = commands.find { it.name == tokens.firstOrNull()?.text?.lowercase() }
    val options = if (index == 0) commands.map { it.name } else command?.args?.getOrNull(index - 1)?.type?.suggest?.invoke().orEmpty()
    return options.filter { it.startsWith(current?.text.orEmpty(), ignoreCase = true) }
}

/** A log with a live filter, a prompt that runs [commands] on Enter, and suggestions. */
@Composable
public fun Console(commands: List<ConsoleCommand>, modifier: Modifier = Modifier) {
    val log = remember { mutableStateListOf<String>() }
    var line by remember { mutableStateOf("") }
    var filter by remember { mutableStateOf("") }
    // The prompt is cleared before the command runs, and an error is logged under the echoed line.
    val submit = {
        val parsed = parse(commands, line)
        if (parsed != ConsoleParse.Blank) log += "> $line"
        line = ""
        if (parsed is ConsoleParse.Ready) parsed.command.run(parsed.values)
        if (parsed is ConsoleParse.Failed) log += parsed.message
    }
    Column(modifier.testTag(ConsoleTags.Root)) {
        Column(Modifier.fillMaxWidth().testTag(ConsoleTags.Panel), Arrangement.spacedBy(4f)) {
            TextField(filter, { filter = it }, Modifier.fillMaxWidth().testTag(ConsoleTags.Filter))
            Column(Modifier.fillMaxWidth().testTag(ConsoleTags.Log)) {
                // A substring filter; an empty filter matches every entry.
                log.filter { filter in it }.forEach { Text(it) }
            }
            TextField(line, { line = it }, Modifier.fillMaxWidth().testTag(ConsoleTags.Prompt), submit)
            Row(Modifier.testTag(ConsoleTags.Suggestions), Arrangement.spacedBy(4f)) {
                suggestions(commands, line).forEachIndexed { i, suggestion ->
                    val complete = { line = line.take(typing(line)?.start ?: line.length) + suggestion }
                    Button(suggestion, complete, Modifier.testTag(ConsoleTags.suggestion(i)))
                }
            }
        }
    }
}

/** The colour changed nodes flash in. */
public val redrawColour: Colour = Colour.rgb(0xFF00FFu)

internal const val RedrawOverlayName = "redraw overlay"

internal interface NodeOverlay : DebugOverlay {
    var node: UiNode?
}

/** Flashes each node changed in the last [holdMillis]. Draws nothing when [enabled] is false. */
@Composable
public fun RedrawOverlay(enabled: Boolean, holdMillis: Int = 500, modifier: Modifier? = Modifier) {
    // The early return drops the overlay node from composition entirely while it is disabled.
    if (!enabled) return
    val painter = remember(holdMillis) { RedrawOverlayPainter(holdMillis) }
    OverlayNode(name = RedrawOverlayName, modifier = modifier, painter = painter)
}

/**
 * Takes the maximum constraints, so an overlay covers its parent's whole bounded area.
 */
private val Fill = MeasurePolicy { _, constraints -> layout(constraints.maxWidth, constraints.maxHeight) {} }

// Fills its parent and draws above what was placed before it.
@Composable
internal fun OverlayNode(name: String, modifier: Modifier?, painter: NodeOverlay) {
    // ComposeNode's set runs its block only when the value differs from the last composition, so
    // the painter is rebound to the node only when it changes.
    ComposeNode<UiNode, UiApplier>(::UiNode, {
        set((modifier ?: Modifier).testTag(name)) { this.modifier = it }
        set(Fill) { policy = it }
        set(painter) {
            this.painter = it
            it.node = this
        }
    })
}

// The shown guides, all when null, on every line of every text in the tree.
internal class TextMetricsPainter(private val show: Set<TextGuide>?) : NodeOverlay {
    override var node: UiNode? = null

    override fun invoke(canvas: UiCanvas, content: Rect) {
        // Every node is walked, but only nodes measured as text have lines, so the rest draw
        // nothing.
        for (text in node?.tree?.root?.walk().orEmpty()) {
            val box = text.contentBoundsInRoot
            text.lines.indices.forEach { i ->
                val top = box.top + i * UiFont.lineHeight
                val baseline = top + UiFont.baseline
                fun guide(guide: TextGuide, y: Float, colour: Colour) {
                    // A null set draws every guide.
                    if (show?.contains(guide) != false) canvas.rect(Rect(box.left, y, box.right, y + 1f), colour)
                }
                if (show?.contains(TextGuide.LineBox) != false) {
                    canvas.border(Rect(box.left, top, box.right, top + UiFont.lineHeight), TextMetricsColours.LineBox, strokeWidth = 1f)
                }
                guide(TextGuide.Ascent, baseline - UiFont.ascent, TextMetricsColours.Ascent)
                guide(TextGuide.CapHeight, baseline - UiFont.capHeight, TextMetricsColours.CapHeight)
                guide(TextGuide.Baseline, baseline, TextMetricsColours.Baseline)
                guide(TextGuide.Descent, baseline + UiFont.descent, TextMetricsColours.Descent)
            }
        }
    }
}
