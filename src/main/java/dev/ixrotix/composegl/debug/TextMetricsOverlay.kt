package dev.ixrotix.composegl.debug

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import dev.ixrotix.composegl.ui.modifier.Modifier

/** Name of the text metrics overlay node. */
internal const val TextOverlayName = "text metrics overlay"

/**
 * Overlay that draws the selected [TextGuide]s over text. Draws nothing when [enabled] is false.
 */
@Composable
fun TextMetricsOverlay(
    enabled: Boolean,
    show: Set<TextGuide>? = TextGuide.All,
    modifier: Modifier? = Modifier,
) {
    // Returning before remember means toggling enabled drops the cached painter.
    if (!enabled) return
    // Keyed on show, so a new set rebuilds the painter; an equal set keeps it.
    val painter = remember(show) { TextMetricsPainter(show) }
    OverlayNode(name = TextOverlayName, modifier = modifier, painter = painter)
}
