/*
 * Adapts a Consumer of a possibly null Location to the same answer call that FreshLocationListener
 * uses. It forwards the location unchanged, null included, along with the provider, continuation,
 * pending set, cleanups and scope it holds.
 */
package com.telnetec.android.ui.screens.purchase

import android.location.Location
import java.util.function.Consumer
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

class LocationConsumer(
    private val provider: String,
    private val cont: CancellableContinuation<Location?>,
    private val pending: MutableSet<String>,
    private val cleanups: List<() -> Unit>,
    private val scope: CoroutineScope,
) : Consumer<Location?> {
    override fun accept(location: Location?) {
        answer(cont, pending, cleanups, scope, provider, location)
    }
}
