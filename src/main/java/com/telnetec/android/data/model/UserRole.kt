/*
 * User roles that Gson maps from lowercase wire strings. rawValue repeats those strings, and
 * displayName turns each constant into a capitalized label.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

enum class UserRole(val rawValue: String) {
    @SerializedName("user") USER("user"),
    @SerializedName("host") HOST("host"),
    @SerializedName("admin") ADMIN("admin");

    val displayName: String
        get() = when (this) {
            USER -> "User"
            HOST -> "Host"
            ADMIN -> "Admin"
        }
}
