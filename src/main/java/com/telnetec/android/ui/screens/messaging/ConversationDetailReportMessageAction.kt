package com.telnetec.android.ui.screens.messaging

import androidx.compose.runtime.MutableState
import com.telnetec.android.data.model.APIDirectMessage

/**
 * Click handler that only stores the message to report; no report is sent here.
 */
private class ConversationDetailReportMessageAction(
    private val message: APIDirectMessage,
    private val messageToReport: MutableState<APIDirectMessage?>,
) : () -> Unit {
    override fun invoke() {
        messageToReport.value = message
    }
}
