/*
 * A cleanup action that unregisters one FreshLocationListener from its LocationManager when
 * invoked.
 */
package com.telnetec.android.ui.screens.purchase

import android.annotation.SuppressLint
import android.location.LocationManager

class RemoveLocationUpdates(
    private val lm: LocationManager,
    private val listener: FreshLocationListener,
) : () -> Unit {
    /**
     * Only the lint permission warning is suppressed for the removeUpdates call.
     */
    @SuppressLint("MissingPermission")
    override fun invoke() {
        lm.removeUpdates(listener)
    }
}
