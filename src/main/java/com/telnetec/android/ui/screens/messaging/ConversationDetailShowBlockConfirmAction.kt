package com.telnetec.android.ui.screens.messaging

import androidx.compose.runtime.MutableState

/**
 * Only opens the confirmation by setting the flag; no block happens here.
 */
private class ConversationDetailShowBlockConfirmAction(
    private val showBlockConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showBlockConfirm.value = true
    }
}
