/*
 * Wraps a CancellationSignal as a no-argument function that cancels it when invoked.
 */
package com.telnetec.android.ui.screens.purchase

import android.os.CancellationSignal

class CancelSignalAction(private val signal: CancellationSignal) : () -> Unit {
    override fun invoke() {
        signal.cancel()
    }
}
