/*
 * Models the states of a report, each with a snake_case wire string used by Gson and rawValue,
 * plus a readable label.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

enum class ReportStatus(val rawValue: String) {
    @SerializedName("pending") PENDING("pending"),
    @SerializedName("under_review") UNDER_REVIEW("under_review"),
    @SerializedName("resolved_action_taken") RESOLVED_ACTION_TAKEN("resolved_action_taken"),
    @SerializedName("dismissed") DISMISSED("dismissed");

    /**
     * Exhaustive when, so every status needs a label; for example, RESOLVED_ACTION_TAKEN shows as
     * "Resolved - Action Taken".
     */
    val displayName: String
        get() = when (this) {
            PENDING -> "Pending"
            UNDER_REVIEW -> "Under Review"
            RESOLVED_ACTION_TAKEN -> "Resolved - Action Taken"
            DISMISSED -> "Dismissed"
        }
}
