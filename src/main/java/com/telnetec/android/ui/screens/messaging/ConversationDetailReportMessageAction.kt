/*
 * Binds one message to a report callback, so calling it with no arguments passes that message on.
 */
package com.telnetec.android.ui.screens.messaging

import com.telnetec.android.data.model.APIDirectMessage

internal class ConversationDetailReportMessageAction(
    private val message: APIDirectMessage,
    private val messageToReport: (APIDirectMessage) -> Unit,
) : () -> Unit {
    override fun invoke() {
        messageToReport(message)
    }
}
