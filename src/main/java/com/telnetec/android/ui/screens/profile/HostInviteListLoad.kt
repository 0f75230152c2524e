package com.telnetec.android.ui.screens.profile

import com.telnetec.android.data.model.APIHostInvite
import java.util.concurrent.CancellationException

/**
 * Loads only host rows that are QR invites, using the typed `isQr` field.
 * Failure is represented as `null`, not an empty list.
 */
suspend fun loadQrInvites(
    fetch: suspend () -> List<APIHostInvite>
): List<APIHostInvite>? = try {
    // Any failure other than cancellation becomes null, including one thrown by the filter. An
    // empty list means the fetch succeeded with no QR rows.
    fetch().filter { it.isQr }
} catch (cancellation: CancellationException) {
    // Cancellation is rethrown to preserve structured concurrency.
    throw cancellation
} catch (e: Exception) {
    null
}
