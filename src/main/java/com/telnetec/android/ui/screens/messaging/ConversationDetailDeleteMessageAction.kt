package com.telnetec.android.ui.screens.messaging

import androidx.compose.runtime.MutableState
import com.telnetec.android.data.model.APIDirectMessage

/**
 * Click handler that only records which message awaits deletion; nothing is deleted here.
 */
private class ConversationDetailDeleteMessageAction(
    private val message: APIDirectMessage,
    private val messageToDelete: MutableState<APIDirectMessage?>,
) : () -> Unit {
    override fun invoke() {
        messageToDelete.value = message
    }
}
