/*
 * Lists the post states: SerializedName and rawValue both hold the lowercase wire string, and
 * displayName gives a capitalized label.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

enum class PostStatus(val rawValue: String) {
    @SerializedName("published")
    PUBLISHED("published"),
    @SerializedName("draft")
    DRAFT("draft");

    val displayName: String
        get() = when (this) {
            PUBLISHED -> "Published"
            DRAFT -> "Draft"
        }
}
