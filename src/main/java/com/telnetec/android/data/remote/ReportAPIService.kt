/*
 * Wraps the report and moderation endpoints of the server API around one ApiClient. Each method
 * builds either a request body or a query endpoint from its arguments. It then hands the HTTP
 * verb, the path and a Gson TypeToken type to api.single for one object or to api.list for an
 * array, so the response is read as APIReport or APIModerationAction. The class keeps no state
 * besides the client, and its calls need no set order, but the action endpoints are addressed by
 * the id of an existing report.
 */
package com.telnetec.android.data.remote

import com.telnetec.android.data.model.APIModerationAction
import com.telnetec.android.data.model.APIReport
import com.telnetec.android.data.model.CreateReportRequest
import com.telnetec.android.data.model.ModerationActionType
import com.telnetec.android.data.model.ReportContentType
import com.telnetec.android.data.model.ReportReason
import com.telnetec.android.data.model.ReportStatus
import com.telnetec.android.data.model.TakeModerationActionRequest
import com.telnetec.android.data.model.UpdateReportRequest
import com.google.gson.reflect.TypeToken

class ReportAPIService(private val api: ApiClient) {

    suspend fun createReport(
        contentType: ReportContentType,
        contentId: String,
        reason: ReportReason,
        description: String? = null,
        reportedUserId: String? = null,
        groupId: String? = null
    ): APIReport {
        val request = CreateReportRequest(
            contentType = contentType,
            contentId = contentId,
            reason = reason,
            description = description,
            reportedUserId = reportedUserId,
            groupId = groupId
        )
        // The anonymous TypeToken subclass keeps the generic type at runtime, so Gson knows which
        // class to read the response into.
        return api.single("POST", "/reports", body = request, dataType = object : TypeToken<APIReport>() {}.type)
    }

    suspend fun fetchReports(
        status: ReportStatus? = null,
        contentType: ReportContentType? = null,
        groupId: String? = null,
        limit: Int = 50
    ): List<APIReport> {
        // The limit is always sent, while the filters go in as pairs that may hold null, leaving
        // an unset status, content type or group to buildEndpoint; for example, fetchReports(limit
        // = 10) passes limit "10" and three null values.
        val endpoint = buildEndpoint(
            "/reports",
            listOf(
                "limit" to limit.toString(),
                "status" to status?.rawValue,
                "content_type" to contentType?.rawValue,
                "group_id" to groupId
            )
        )
        // Here elementType names one element of the array, not the List type itself.
        return api.list("GET", endpoint, body = null, elementType = object : TypeToken<APIReport>() {}.type)
    }

    suspend fun fetchReport(id: String): APIReport =
        api.single("GET", "/reports/$id", body = null, dataType = object : TypeToken<APIReport>() {}.type)

    suspend fun updateReportStatus(
        reportId: String,
        status: ReportStatus,
        resolutionNotes: String? = null
    ): APIReport {
        val request = UpdateReportRequest(status = status, resolutionNotes = resolutionNotes)
        return api.single(
            "PATCH",
            "/reports/$reportId",
            body = request,
            dataType = object : TypeToken<APIReport>() {}.type
        )
    }

    suspend fun takeModerationAction(
        reportId: String,
        actionType: ModerationActionType,
        reason: String? = null,
        expiresAt: String? = null
    ): APIModerationAction {
        val request = TakeModerationActionRequest(
            actionType = actionType,
            reason = reason,
            expiresAt = expiresAt
        )
        // Actions are created under the report's own path, so reportId selects the report the
        // action applies to.
        return api.single(
            "POST",
            "/reports/$reportId/actions",
            body = request,
            dataType = object : TypeToken<APIModerationAction>() {}.type
        )
    }

    suspend fun fetchModerationActions(reportId: String): List<APIModerationAction> =
        api.list(
            "GET",
            "/reports/$reportId/actions",
            body = null,
            elementType = object : TypeToken<APIModerationAction>() {}.type
        )
}
