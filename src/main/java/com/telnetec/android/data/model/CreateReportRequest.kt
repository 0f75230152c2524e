/*
 * Request body for reporting content: the content type and reason are enum values and the content
 * id is required, while description, reportedUserId and groupId may be left null.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

data class CreateReportRequest(
    @SerializedName("content_type") val contentType: ReportContentType,
    @SerializedName("content_id") val contentId: String,
    val reason: ReportReason,
    val description: String? = null,
    @SerializedName("reported_user_id") val reportedUserId: String? = null,
    @SerializedName("group_id") val groupId: String? = null
)
