/*
 * Wraps endSession as a no-argument function object for use as a callback.
 */
package com.telnetec.android.ui.screens.profile

internal object EndSessionAction : () -> Unit {
    override fun invoke() = endSession()
}
