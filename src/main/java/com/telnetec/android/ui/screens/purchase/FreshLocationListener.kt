/*
 * Adapts a LocationManager listener to the shared answer call. It passes the continuation, pending
 * set, cleanups and scope it was built with, along with a provider name and a location or null.
 */
package com.telnetec.android.ui.screens.purchase

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

class FreshLocationListener(
    private val provider: String,
    private val cont: CancellableContinuation<Location?>,
    private val pending: MutableSet<String>,
    private val cleanups: List<() -> Unit>,
    private val scope: CoroutineScope,
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        answer(cont, pending, cleanups, scope, provider, location)
    }

    @Suppress("DEPRECATION")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderEnabled(provider: String) {}

    /**
     * A disabled provider is reported as a null location, so the waiting caller is still answered
     * without a fix. The provider parameter here shadows the field, so the name passed on comes
     * from this callback. Status and enable events do nothing.
     */
    override fun onProviderDisabled(provider: String) {
        answer(cont, pending, cleanups, scope, provider, null)
    }
}
