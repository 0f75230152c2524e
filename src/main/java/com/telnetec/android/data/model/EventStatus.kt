/*
 * Event states. Gson uses the @SerializedName strings, and rawValue repeats them for direct use.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

enum class EventStatus(val rawValue: String) {
    @SerializedName("scheduled") SCHEDULED("scheduled"),
    @SerializedName("completed") COMPLETED("completed"),
    @SerializedName("cancelled") CANCELLED("cancelled")
}
