package dev.ixrotix.composegl.ui.layout

import androidx.compose.runtime.Composable
import dev.ixrotix.composegl.ui.modifier.Modifier
import dev.ixrotix.composegl.ui.modifier.spec
import dev.ixrotix.composegl.ui.node.Node
import dev.ixrotix.composegl.ui.node.UiNode

/** The sizes a node may take; a max may be infinite. */
public data class Constraints(
    public val minWidth: Float = 0f,
    public val maxWidth: Float = Float.POSITIVE_INFINITY,
    public val minHeight: Float = 0f,
    public val maxHeight: Float = Float.POSITIVE_INFINITY,
) {
    /**
     * This needs min to be at most max on each axis, as coerceIn throws otherwise.
     */
    internal fun fit(width: Float, height: Float) = Pair(width.coerceIn(minWidth, maxWidth), height.coerceIn(minHeight, maxHeight))
}

/** Which way horizontal positions run. */
public enum class LayoutDirection { Ltr, Rtl }

/** [factor] is the share of spare width before the content. */
public enum class HorizontalAlignment(internal val factor: Float) { Start(0f), Centre(0.5f), End(1f) }

/** Where a child sits in a Row's height. */
public enum class VerticalAlignment(internal val factor: Float) { Top(0f), Centre(0.5f), Bottom(1f) }

/** How children are spaced along a Row or Column. */
public class Arrangement private constructor(internal val gap: Float) {
    public companion object {
        public fun spacedBy(gap: Float): Arrangement = Arrangement(gap)
    }
}

/** Something that can be measured into a [Placeable]. */
public interface Measurable {
    public fun measure(constraints: Constraints): Placeable
}

/** A measured child, to be placed. */
public interface Placeable {
    public val width: Float
    public val height: Float
}

/** A size and the children's placement. */
public class MeasureResult internal constructor(
    internal val width: Float,
    internal val height: Float,
    internal val placement: PlacementScope.() -> Unit,
)

/** The receiver of a measure, in the tree's [layoutDirection]. */
public interface MeasureScope {
    public val layoutDirection: LayoutDirection

    public fun layout(width: Float, height: Float, placement: PlacementScope.() -> Unit): MeasureResult =
        MeasureResult(width, height, placement)
}

/** Where measured children are placed. */
public object PlacementScope {
    /**
     * Only UiNode placeables can be placed.
     */
    public fun Placeable.at(x: Float, y: Float): Unit = (this as UiNode).place(x, y)
}

/** Measures a node's children and chooses its size. */
public fun interface MeasurePolicy {
    public fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult
}

// Box, and every node without a policy of its own.
internal val BoxPolicy = MeasurePolicy { measurables, constraints ->
    val placeables = measurables.map { it.measure(constraints.copy(minWidth = 0f, minHeight = 0f)) }
    // Children are measured with no minimum; the box takes the largest child, or 0 when empty,
    // within the constraints.
    val (width, height) = constraints.fit(placeables.maxOfOrNull { it.width } ?: 0f, placeables.maxOfOrNull { it.height } ?: 0f)
    layout(width, height) { placeables.forEach { it.at(0f, 0f) } }
}

internal data class RowPolicy(val gap: Float, val alignment: VerticalAlignment) : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // Reading the modifier needs every child to be a UiNode.
        val weights = measurables.map { (it as UiNode).modifier.spec.weight }
        // Children get unbounded width and no minimum, only the row's height cap.
        val child = Constraints(maxHeight = constraints.maxHeight)
        val fixed = measurables.mapIndexed { i, it -> if (weights[i] > 0f) null else it.measure(child) }
        // An unbounded row leaves nothing over, so weighted children get their minimum.
        val spare = (constraints.maxWidth - gap * (fixed.size - 1) - fixed.sumOf { it?.width?.toDouble() ?: 0.0 }.toFloat())
            .takeIf { it.isFinite() }?.coerceAtLeast(0f) ?: 0f
        val all = fixed.mapIndexed { i, it ->
            it ?: (spare * weights[i] / weights.sum()).let { share -> measurables[i].measure(child.copy(minWidth = share, maxWidth = share)) }
        }
        // A gap is added after each child and one is taken back; an empty row comes to -gap, which
        // fit raises to minWidth.
        val (width, height) = constraints.fit(all.sumOf { it.width + gap.toDouble() }.toFloat() - gap, all.maxOfOrNull { it.height } ?: 0f)
        // Centre puts a child 10 high in a row 16 high at 3.
        return layout(width, height) { all.fold(0f) { x, it -> it.at(x, (height - it.height) * alignment.factor); x + it.width + gap } }
    }
}

internal data class ColumnPolicy(val gap: Float) : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // Children get the column's width cap with no minimum, and unbounded height.
        val all = measurables.map { it.measure(Constraints(maxWidth = constraints.maxWidth)) }
        val (width, height) = constraints.fit(all.maxOfOrNull { it.width } ?: 0f, all.sumOf { it.height + gap.toDouble() }.toFloat() - gap)
        // Each child starts one gap below the previous child's bottom.
        return layout(width, height) { all.fold(0f) { y, it -> it.at(0f, y); y + it.height + gap } }
    }
}

/** A node laid out by [measurePolicy]. */
@Composable
public fun Layout(modifier: Modifier = Modifier, measurePolicy: MeasurePolicy, content: @Composable () -> Unit = {}) {
    Node(modifier = modifier, policy = measurePolicy, content = content)
}

/** Children side by side. */
@Composable
public fun Row(
    modifier: Modifier = Modifier,
    horizontalArrangement: Arrangement = Arrangement.spacedBy(0f),
    verticalAlignment: VerticalAlignment = VerticalAlignment.Top,
    content: @Composable () -> Unit,
) {
    Node(modifier = modifier, policy = RowPolicy(horizontalArrangement.gap, verticalAlignment), content = content)
}

/** Children one under another. */
@Composable
public fun Column(modifier: Modifier = Modifier, verticalArrangement: Arrangement = Arrangement.spacedBy(0f), content: @Composable () -> Unit) {
    Node(modifier = modifier, policy = ColumnPolicy(verticalArrangement.gap), content = content)
}

/** Children stacked at the top left. */
@Composable
public fun Box(modifier: Modifier = Modifier, content: @Composable () -> Unit = {}) {
    Node(modifier = modifier, content = content)
}
