/*
 * Request body that moves a report to a ReportStatus, with resolution notes optional.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

data class UpdateReportRequest(
    val status: ReportStatus,
    @SerializedName("resolution_notes") val resolutionNotes: String? = null
)
