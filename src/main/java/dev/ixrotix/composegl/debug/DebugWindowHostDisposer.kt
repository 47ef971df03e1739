/*
 * Disposal handle that tells the shared debug-window state its host has left.
 */
package dev.ixrotix.composegl.debug

import androidx.compose.runtime.DisposableEffectResult

internal class DebugWindowHostDisposer(
    private val state: DebugWindowsState,
) : DisposableEffectResult {
    override fun dispose() {
        state.hostLeft()
    }
}
