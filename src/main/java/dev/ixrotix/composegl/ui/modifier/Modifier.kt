package dev.ixrotix.composegl.ui.modifier

import dev.ixrotix.composegl.ui.geometry.Rect

internal typealias PointerAction = (x: Float, y: Float, bounds: Rect) -> Unit

/** What a node is asked for; the companion is the empty modifier. */
public interface Modifier {
    public companion object : Modifier
}

/**
 * A NaN width means no fixed width.
 */
internal data class Spec(
    val width: Float = Float.NaN,
    val fillMaxWidth: Boolean = false,
    val weight: Float = 0f,
    val tag: String? = null,
    val press: PointerAction? = null,
    val drag: PointerAction? = null,
    val click: (() -> Unit)? = null,
    val key: ((Char) -> Unit)? = null,
) : Modifier

/**
 * Anything that is not a Spec reads as an empty one; each builder copies the whole Spec, so
 * chained calls keep earlier fields.
 */
internal val Modifier.spec: Spec get() = this as? Spec ?: Spec()

/** A fixed width, within the constraints. */
public fun Modifier.width(width: Float): Modifier = spec.copy(width = width)

/** The whole bounded width offered. */
public fun Modifier.fillMaxWidth(): Modifier = spec.copy(fillMaxWidth = true)

/** In a Row, a share of the width the unweighted children leave. */
public fun Modifier.weight(weight: Float): Modifier = spec.copy(weight = weight)

/** A name to find the node by. */
public fun Modifier.testTag(tag: String): Modifier = spec.copy(tag = tag)

/**
 * Drag defaults to press, so a handler given only press also follows the drag.
 */
internal fun Modifier.pointer(press: PointerAction? = null, drag: PointerAction? = press, click: (() -> Unit)? = null): Modifier =
    spec.copy(press = press, drag = drag, click = click)

internal fun Modifier.keys(onKey: (Char) -> Unit): Modifier = spec.copy(key = onKey)
