/*
 * Files a report against one comment through the report service and tells the user the outcome
 * with a short toast, on success or failure. No Compose state is passed in or changed.
 */
package com.telnetec.android.ui.screens.details

import android.content.Context
import android.widget.Toast
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIComment
import com.telnetec.android.data.model.ReportContentType
import com.telnetec.android.data.model.ReportReason
import com.telnetec.android.data.remote.userFacingMessage
import kotlinx.coroutines.CancellationException

internal suspend fun reportComment(
    comment: APIComment,
    reason: ReportReason,
    description: String,
    context: Context,
) {
    try {
        // The comment's author is sent as the reported user along with the comment id.
        ServiceLocator.reportService.createReport(
            contentType = ReportContentType.COMMENT,
            contentId = comment.id,
            reason = reason,
            description = description,
            reportedUserId = comment.author,
        )
        // Shown only after createReport returns without throwing.
        Toast.makeText(
            context,
            context.getString(R.string.detail_report_submitted),
            Toast.LENGTH_SHORT,
        ).show()
    } catch (e: Exception) {
        // Rethrowing keeps coroutine cancellation from being shown to the user as a failed report.
        if (e is CancellationException) throw e
        // The failed-report string goes to userFacingMessage together with the exception to build
        // the toast text.
        Toast.makeText(
            context,
            e.userFacingMessage(context.getString(R.string.detail_report_failed)),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
