package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

/** A report of content or a user, as `/reports` returns it. */
data class APIReport(
    val id: String,
    @SerializedName("content_type") val contentType: ReportContentType? = null,
    @SerializedName("content_id") val contentId: String? = null,
    val reason: ReportReason? = null,
    val description: String? = null,
    val status: ReportStatus? = null,
    @SerializedName("reporter_id") val reporterId: String? = null,
    @SerializedName("reported_user_id") val reportedUserId: String? = null,
    @SerializedName("group_id") val groupId: String? = null,
    @SerializedName("resolution_notes") val resolutionNotes: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
)
