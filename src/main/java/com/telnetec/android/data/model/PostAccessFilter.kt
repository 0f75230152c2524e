/*
 * Access levels with lowercase strings in rawValue; lacking SerializedName, Gson would use the
 * constant names instead.
 */
package com.telnetec.android.data.model

enum class PostAccessFilter(val rawValue: String) {
    VIEW("view"),
    COMMENT("comment"),
    MANAGE("manage");
}
