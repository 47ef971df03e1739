/*
 * Disposal handle for one debug window, releasing its registration and its composition together.
 */
package dev.ixrotix.composegl.debug

import androidx.compose.runtime.Composition
import androidx.compose.runtime.DisposableEffectResult

internal class DebugWindowDisposer(
    private val state: DebugWindowsState,
    private val entry: WindowEntry,
    private val composition: Composition,
) : DisposableEffectResult {
    override fun dispose() {
        // The entry leaves the shared state before the composition is disposed.
        state.unregister(entry)
        composition.dispose()
    }
}
