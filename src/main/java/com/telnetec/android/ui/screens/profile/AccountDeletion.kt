package com.telnetec.android.ui.screens.profile

import com.telnetec.android.R
import com.telnetec.android.data.remote.ApiException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Drives the "delete my account" action as a plain, Android-free seam.
 *
 * This type only models the busy-lock + loading UI state and its error
 * surfacing. The actual request is [send]; on success [endSession] clears
 * this device's local session.
 */
class AccountDeletion(
    private val send: suspend () -> Unit,
    private val endSession: () -> Unit,
) {

    private val running = AtomicBoolean(false)

    private val _isDeleting = MutableStateFlow(false)
    val isDeleting: StateFlow<Boolean> = _isDeleting.asStateFlow()

    private val _errorMessage = MutableStateFlow<Int?>(null)
    val errorMessage: StateFlow<Int?> = _errorMessage.asStateFlow()

    suspend fun delete() {
        // Busy-lock against a double tap racing the in-flight request.
        if (!running.compareAndSet(false, true)) return
        _isDeleting.value = true
        // Clear any earlier error so a retry starts without a stale message.
        _errorMessage.value = null
        try {
            // The early return after a failure still passes through the outer finally, so the lock
            // and loading flag are released on every path.
            try {
                send()
            } catch (e: Exception) {
                _errorMessage.value = messageFor(e)
                return
            }
            // Deletion succeeded; end the local session.
            endSession()
        } finally {
            _isDeleting.value = false
            running.set(false)
        }
    }

    companion object {
        /**
         * Maps a failure to a localized message, or null for an
         * [ApiException.Unauthorized] failure.
         */
        fun messageFor(error: Throwable): Int? {
            // Unauthorized maps to null, so no message is set for it.
            if (error is ApiException.Unauthorized) return null
            // Errors that aren't ApiException, or carry an unknown or null code, get the generic
            // failure message.
            return when ((error as? ApiException)?.errorCode) {
                "LAST_ADMIN" -> R.string.account_delete_last_admin
                "BUSY" -> R.string.account_delete_busy
                else -> R.string.account_delete_failed
            }
        }
    }
}
