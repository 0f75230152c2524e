/*
 * Restores a saved window callback onto its window when the Compose effect holding this result is
 * disposed.
 */
package com.telnetec.android.ui.screens.map

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

internal class WindowCallbackRestorer(
    private val window: Window?,
    private val original: Window.Callback?,
) : DisposableEffectResult {
    override fun dispose() {
        // If either the window or the saved callback is null, nothing is restored.
        val w = window ?: return
        val o = original ?: return
        w.callback = o
    }
}
