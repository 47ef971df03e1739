/*
 * A UiTree hosts a Compose composition whose applier builds a UiNode tree. The host calls frame to
 * advance the clock and lay out, draw to paint, and press, drag, release and type to deliver
 * input. Each input runs its handler, then flushes snapshot writes and sends a frame, so
 * recomposition finishes before the next event. A UiNode sizes itself from its modifier and either
 * its text or its policy, places its children right after measuring, draws back to front, and
 * hit-tests front to back. Each assignment to a stamped property records the tree's current frame
 * time in changedAtNanos.
 */
package dev.ixrotix.composegl.ui.node

import androidx.compose.runtime.*
import androidx.compose.runtime.snapshots.Snapshot
import dev.ixrotix.composegl.ui.geometry.Rect
import dev.ixrotix.composegl.ui.graphics.*
import dev.ixrotix.composegl.ui.layout.*
import dev.ixrotix.composegl.ui.modifier.Modifier
import dev.ixrotix.composegl.ui.modifier.spec
import kotlin.properties.Delegates
import kotlinx.coroutines.*

/** The tree's clocks: [frameNanos] is the time of the frame being made. */
public class UiClocks internal constructor() {
    // Set at the start of frame, so every stamp made while that frame recomposes carries its time.
    public var frameNanos: Long = 0L; internal set
}

/** A composed UI, the start a host calls: frames, drawing and input in root pixels. */
public class UiTree(public val layoutDirection: LayoutDirection = LayoutDirection.Ltr) {
    public val clocks: UiClocks = UiClocks()
    /**
     * The root is attached at construction, so every node the applier inserts under it receives
     * the tree.
     */
    public val root: UiNode = UiNode().also { it.attach(this) }

    private val clock = BroadcastFrameClock()
    /**
     * The Unconfined dispatcher with the broadcast clock means recomposition resumes on the
     * caller's thread, inside sendFrame.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined + clock)
    private val recomposer = Recomposer(scope.coroutineContext)
    private val composition = Composition(UiApplier(root), recomposer)
    private var pressed: UiNode? = null
    private var focused: UiNode? = null

    init {
        scope.launch { recomposer.runRecomposeAndApplyChanges() }
    }

    public fun setContent(content: @Composable () -> Unit): Unit = composition.setContent(content)

    /** Recomposes what changed, then measures and places. */
    public fun frame(nanos: Long, width: Float, height: Float) {
        // The time is set through input, so the frame it sends recomposes under the new time
        // before measuring.
        input { clocks.frameNanos = nanos }
        // Exact constraints make the root the window size; BoxPolicy then passes the same maximums
        // to its children with minimums of 0.
        root.measure(Constraints(width, width, height, height))
    }

    public fun draw(canvas: UiCanvas): Unit = root.draw(canvas)

    /** The deepest node with a handler takes the press, the drag, and key focus. */
    public fun press(x: Float, y: Float): Unit = input {
        // Focus moves only to a hit node that takes keys; pressing anywhere else leaves focus as
        // it was.
        pressed = root.hit(x, y)?.also { if (it.modifier.spec.key != null) focused = it }
        pressed?.let { it.modifier.spec.press?.invoke(x, y, it.boundsInRoot) }
    }

    public fun drag(x: Float, y: Float): Unit = input { pressed?.let { it.modifier.spec.drag?.invoke(x, y, it.boundsInRoot) } }

    /** Inside the pressed node, it clicks. */
    public fun release(x: Float, y: Float): Unit = input {
        // The bounds are read at release time, so a release outside the pressed node clears the
        // press without a click.
        pressed?.takeIf { it.boundsInRoot.contains(x, y) }?.modifier?.spec?.click?.invoke()
        pressed = null
    }

    /** To the focused node: `'\n'` submits, `'\b'` deletes. */
    public fun type(ch: Char): Unit = input { focused?.modifier?.spec?.key?.invoke(ch) }

    /**
     * With duplicate tags, the node last in pre-order wins, which is the one drawn last.
     */
    public fun find(tag: String): UiNode? = root.walk().lastOrNull { it.modifier.spec.tag == tag }

    // Handlers hold the values they were composed with, so each event is composed in.
    private fun input(event: () -> Unit) {
        event()
        // This publishes the handler's state writes, then lets the recomposer apply them at the
        // current frame time.
        Snapshot.sendApplyNotifications()
        clock.sendFrame(clocks.frameNanos)
    }
}

/** Alpha and scale with every ancestor's multiplied in. */
public data class Resolved(public val alpha: Float, public val scale: Float)

internal data class TextSpec(
    val text: String,
    val colour: Colour,
    val softWrap: Boolean = true,
    val maxLines: Int = Int.MAX_VALUE,
    val overflow: String = "",
    val alignment: HorizontalAlignment = HorizontalAlignment.Start,
)

/** What Compose emits, and what is measured, placed and drawn. */
public class UiNode internal constructor() : Measurable, Placeable {
    /**
     * List order is draw order; hit testing walks it in reverse.
     */
    internal val children = mutableListOf<UiNode>()
    internal var parent: UiNode? = null
    private var x = 0f
    private var y = 0f

    /** Back to front. */
    public val drawOrder: List<UiNode> get() = children

    /**
     * Null while detached; stamps are recorded only while this is set.
     */
    public var tree: UiTree? = null; private set

    /** The frame time of the last change; [Long.MIN_VALUE] until attached. */
    public var changedAtNanos: Long = Long.MIN_VALUE; private set

    public var everMeasured: Boolean = false; private set

    override var width: Float = 0f; private set
    override var height: Float = 0f; private set

    internal var alpha = 1f
    internal var scale = 1f

    /**
     * Computed on each read, up the parent chain: a parent alpha of 0.5 and a child alpha of 0.5
     * give 0.25.
     */
    public val resolved: Resolved
        get() = (parent?.resolved ?: Resolved(1f, 1f)).let { Resolved(it.alpha * alpha, it.scale * scale) }

    internal var modifier: Modifier by stamped(Modifier)
    internal var policy: MeasurePolicy by stamped(BoxPolicy)
    internal var painter: ((UiCanvas, Rect) -> Unit)? by stamped(null)
    internal var text: TextSpec? by stamped(null)
    /**
     * Filled by measureText; it stays empty for nodes that are not text.
     */
    internal var lines: List<String> = emptyList()

    /**
     * Recomputed on each read by adding offsets up the chain, so it reflects the latest place
     * calls.
     */
    public val boundsInRoot: Rect
        get() = (parent?.boundsInRoot?.let { it.left + x to it.top + y } ?: (x to y))
            .let { (left, top) -> Rect(left, top, left + width, top + height) }

    /** [boundsInRoot], as there is no padding. */
    public val contentBoundsInRoot: Rect get() = boundsInRoot

    /**
     * The stamp fires on every assignment, not only on a real change, and only while the node is
     * attached.
     */
    private fun <T> stamped(initial: T) = Delegates.observable(initial) { _, _, _ ->
        tree?.let { changedAtNanos = it.clocks.frameNanos }
    }

    override fun measure(constraints: Constraints): Placeable {
        val spec = modifier.spec
        // An explicit width is clamped into the constraints; fillMaxWidth takes the max width only
        // when it is finite. For example, width(440) inside a max of 900 fixes both minWidth and
        // maxWidth at 440.
        val fixed = spec.width.takeUnless { it.isNaN() }?.coerceIn(constraints.minWidth, constraints.maxWidth)
            ?: constraints.maxWidth.takeIf { spec.fillMaxWidth && it.isFinite() }
        val inner = fixed?.let { constraints.copy(minWidth = it, maxWidth = it) } ?: constraints
        val scope = object : MeasureScope {
            override val layoutDirection = tree?.layoutDirection ?: LayoutDirection.Ltr
        }
        // A text node never consults its policy or its children.
        val result = text?.let { measureText(it, inner) } ?: with(policy) { scope.measure(children, inner) }
        width = result.width
        height = result.height
        // Children are placed during their parent's measure, so positions are current once measure
        // returns.
        result.placement(PlacementScope)
        everMeasured = true
        return this
    }

    private fun measureText(spec: TextSpec, constraints: Constraints): MeasureResult {
        // For example, 440 / 7.5 is 58.67, giving 58 columns; an infinite max saturates to
        // Int.MAX_VALUE, so there is effectively no wrap.
        val columns = (constraints.maxWidth / UiFont.advance).toInt()
        // ifEmpty keeps a blank paragraph as one empty line; 0 columns turns wrapping off.
        val wrapped = spec.text.split('\n').flatMap { if (spec.softWrap && columns > 0) it.chunked(columns).ifEmpty { listOf("") } else listOf(it) }
        // Wrapped chunks never exceed the column count, so only unwrapped lines are cut: 12 chars
        // in 10 columns with "..." become 7 chars plus "...".
        lines = wrapped.take(spec.maxLines).map { if (it.length <= columns) it else it.take((columns - spec.overflow.length).coerceAtLeast(0)) + spec.overflow }
        val (width, height) = constraints.fit(lines.maxOf { it.length } * UiFont.advance, lines.size * UiFont.lineHeight)
        return MeasureResult(width, height) {}
    }

    internal fun place(x: Float, y: Float) {
        this.x = x
        this.y = y
    }

    internal fun draw(canvas: UiCanvas) {
        val bounds = boundsInRoot
        painter?.invoke(canvas, bounds)
        text?.let { spec ->
            lines.forEachIndexed { i, line ->
                val left = bounds.left + (bounds.width - line.length * UiFont.advance) * spec.alignment.factor
                canvas.text(line, left, bounds.top + i * UiFont.lineHeight + UiFont.baseline, spec.colour)
            }
        }
        // Children draw after this node's own painter and text, so they appear above them.
        children.forEach { it.draw(canvas) }
    }

    internal fun hit(x: Float, y: Float): UiNode? {
        val spec = modifier.spec
        // Children are checked last-drawn first; the node itself counts only with press, click or
        // key, so a drag handler alone is never hit.
        return children.asReversed().firstNotNullOfOrNull { it.hit(x, y) }
            ?: takeIf { (spec.press ?: spec.click ?: spec.key) != null && boundsInRoot.contains(x, y) }
    }

    /**
     * Depth-first pre-order, with the parent before its children.
     */
    internal fun walk(): Sequence<UiNode> = sequence {
        yield(this@UiNode)
        children.forEach { yieldAll(it.walk()) }
    }

    internal fun insert(index: Int, child: UiNode) {
        children.add(index, child)
        child.parent = this
        // attach walks the whole subtree, so a subtree built while detached gets the tree and a
        // stamp in one go.
        tree?.let(child::attach)
    }

    internal fun remove(index: Int, count: Int) = repeat(count) {
        // Detaches the whole removed subtree, so its stamps stop; changedAtNanos keeps its last
        // value.
        children.removeAt(index).walk().forEach { it.tree = null }
    }

    /**
     * Every node in the subtree is stamped with the current frame time as it attaches.
     */
    internal fun attach(tree: UiTree) = walk().forEach {
        it.tree = tree
        it.changedAtNanos = tree.clocks.frameNanos
    }
}

// Bottom-up, so a subtree is attached and stamped once whole.
internal class UiApplier(root: UiNode) : AbstractApplier<UiNode>(root) {
    /**
     * Insertion happens only bottom-up; this top-down hook does nothing.
     */
    override fun insertTopDown(index: Int, instance: UiNode) {}

    override fun insertBottomUp(index: Int, instance: UiNode) = current.insert(index, instance)

    override fun remove(index: Int, count: Int) = current.remove(index, count)

    override fun move(from: Int, to: Int, count: Int) = current.children.move(from, to, count)

    /**
     * Removing every root child detaches all of them.
     */
    override fun onClear() = root.remove(0, root.children.size)
}

@Composable
internal fun Node(
    modifier: Modifier,
    policy: MeasurePolicy = BoxPolicy,
    painter: ((UiCanvas, Rect) -> Unit)? = null,
    text: TextSpec? = null,
    content: @Composable () -> Unit = {},
) {
    // Each set runs only when its value changed, so an unchanged modifier, policy, painter or text
    // does not restamp the node.
    ComposeNode<UiNode, UiApplier>(::UiNode, {
        set(modifier) { this.modifier = it }
        set(policy) { this.policy = it }
        set(painter) { this.painter = it }
        set(text) { this.text = it }
    }, content)
}
