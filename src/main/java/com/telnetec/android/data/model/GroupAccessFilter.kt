/*
 * Group access levels with lowercase rawValue strings. Unlike EventStatus, these constants have no
 * @SerializedName annotations.
 */
package com.telnetec.android.data.model

enum class GroupAccessFilter(val rawValue: String) {
    MEMBER("member"),
    MODERATOR("moderator"),
    ADMIN("admin")
}
