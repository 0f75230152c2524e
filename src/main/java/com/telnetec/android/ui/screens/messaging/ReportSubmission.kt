/*
 * Submits a report as a suspending function object, using Compose state holders both as input and
 * as output. Reason and details are read when invoke runs, so the latest form values are sent. A
 * successful call sets submittedState. An Exception leaves submittedState untouched and puts a
 * localized message in errorState. The submitting flag is cleared after either outcome.
 */
package com.telnetec.android.ui.screens.messaging

import android.content.Context

import androidx.compose.runtime.MutableState

import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.ReportContentType
import com.telnetec.android.data.model.ReportReason
import com.telnetec.android.data.remote.ReportAPIService

import kotlin.text.isBlank

import kotlinx.coroutines.CoroutineScope

class ReportSubmission(
    private val contentType: ReportContentType,
    private val contentId: String,
    private val reportedUserId: String?,
    private val groupId: String?,
    private val context: Context,
    private val reasonState: MutableState<ReportReason>,
    private val detailsState: MutableState<String>,
    private val submittedState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val isSubmittingState: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val reportService: ReportAPIService = ServiceLocator.reportService
            val reason: ReportReason = reasonState.value
            val details: String = detailsState.value
            // Blank details such as "  " are sent as null rather than as whitespace.
            val detailsOrNull: String? =
                if (details.isBlank()) null else details
            reportService.createReport(
                contentType,
                contentId,
                reason,
                detailsOrNull,
                reportedUserId,
                groupId
            )
            submittedState.value = true
        } catch (e: Exception) {
            // The raw exception is discarded; only the localized message reaches the UI.
            errorState.value = context.getString(R.string.msg_failed_to_submit_report)
        }
        // Runs after both the success and the caught-failure paths, so the submitting flag is
        // reset either way.
        isSubmittingState.value = false
    }
}
