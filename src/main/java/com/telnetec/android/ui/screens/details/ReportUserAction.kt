/*
 * Files a report against a user with a reason and free-text description, then shows a toast for
 * success or for failure, passing cancellation through.
 */
package com.telnetec.android.ui.screens.details

import android.content.Context
import android.widget.Toast

import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.ReportContentType
import com.telnetec.android.data.model.ReportReason
import com.telnetec.android.data.remote.userFacingMessage
import kotlinx.coroutines.CancellationException

suspend fun reportUserAction(
    userId: String,
    reason: ReportReason,
    description: String,
    context: Context,
) {
    try {
        // The user id fills both contentId and reportedUserId, since here the reported content is
        // the user itself.
        ServiceLocator.reportService.createReport(
            contentType = ReportContentType.USER,
            contentId = userId,
            reason = reason,
            description = description,
            reportedUserId = userId,
        )
        Toast.makeText(context, context.getString(R.string.detail_report_submitted), Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        // Rethrowing keeps coroutine cancellation from being shown as a failed report.
        if (e is CancellationException) throw e
        Toast.makeText(context, userFacingMessage(e, context.getString(R.string.detail_report_failed)), Toast.LENGTH_SHORT).show()
    }
}
