/*
 * Lists report reasons with their wire strings, gives each a readable label, and splits them into
 * two fixed groups: rule violations and incorrect information.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

enum class ReportReason(val rawValue: String) {
    @SerializedName("spam") SPAM("spam"),
    @SerializedName("harassment") HARASSMENT("harassment"),
    @SerializedName("inappropriate_content") INAPPROPRIATE_CONTENT("inappropriate_content"),
    @SerializedName("misinformation") MISINFORMATION("misinformation"),
    @SerializedName("other") OTHER("other"),
    @SerializedName("no_longer_exists") NO_LONGER_EXISTS("no_longer_exists"),
    @SerializedName("wrong_location") WRONG_LOCATION("wrong_location"),
    @SerializedName("wrong_hours") WRONG_HOURS("wrong_hours"),
    @SerializedName("wrong_information") WRONG_INFORMATION("wrong_information");

    /**
     * The when is exhaustive over all nine constants, so a new constant fails to compile until it
     * gets a label here.
     */
    val displayName: String
        get() = when (this) {
            SPAM -> "Spam"
            HARASSMENT -> "Harassment"
            INAPPROPRIATE_CONTENT -> "Inappropriate Content"
            MISINFORMATION -> "Misinformation"
            OTHER -> "Other"
            NO_LONGER_EXISTS -> "Doesn't Exist Anymore"
            WRONG_LOCATION -> "Wrong Address or Map Position"
            WRONG_HOURS -> "Wrong Opening Hours"
            WRONG_INFORMATION -> "Other Incorrect Information"
        }

    companion object {
        /**
         * The two lists share no constant and together cover all nine; a new reason appears in
         * neither unless it is added here.
         */
        val violationReasons: List<ReportReason> = listOf(SPAM, HARASSMENT, INAPPROPRIATE_CONTENT, MISINFORMATION, OTHER)
        val incorrectInfoReasons: List<ReportReason> = listOf(NO_LONGER_EXISTS, WRONG_LOCATION, WRONG_HOURS, WRONG_INFORMATION)
    }
}
