/*
 * Binds one message to a delete callback, so calling it with no arguments passes that message on.
 */
package com.telnetec.android.ui.screens.messaging

import com.telnetec.android.data.model.APIDirectMessage

internal class ConversationDetailDeleteMessageAction(
    private val message: APIDirectMessage,
    private val messageToDelete: (APIDirectMessage) -> Unit,
) : () -> Unit {
    override fun invoke() {
        messageToDelete(message)
    }
}
