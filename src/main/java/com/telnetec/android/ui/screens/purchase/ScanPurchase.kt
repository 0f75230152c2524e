/*
 * Runs one purchase scan request for a raw code and location, then writes the outcome into the
 * screen's state holders.
 */
package com.telnetec.android.ui.screens.purchase

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.PurchaseScanResult
import com.telnetec.android.data.remote.ApiException
import com.telnetec.android.data.remote.userFacingMessage

/** Calls the scan endpoint and updates the screen's state. Returns nothing; mutates the passed-in state holders directly. */
@Suppress("TooGenericExceptionCaught")
suspend fun scanPurchase(
    raw: String,
    locationId: String,
    context: Context,
    resultState: MutableState<PurchaseScanResult?>,
    scanErrorState: MutableState<String?>,
    isScanningState: MutableState<Boolean>,
) {
    // On success the result is stored and any earlier error is cleared. An ApiException gets a
    // scan-specific message, and any other Exception goes to userFacingMessage with the
    // purchase_scan_failed string. On failure the previous result stays in place.
    try {
        val result = ServiceLocator.purchaseService.scan(raw, locationId)
        resultState.value = result
        scanErrorState.value = null
    } catch (e: ApiException) {
        scanErrorState.value = scanErrorMessage(context, e)
    } catch (e: Exception) {
        scanErrorState.value = userFacingMessage(e, context.getString(R.string.purchase_scan_failed))
    }
    // This runs after success and after either caught failure, so the scanning flag clears in all
    // three cases. A Throwable that is not an Exception skips it and leaves the flag set.
    isScanningState.value = false
}
