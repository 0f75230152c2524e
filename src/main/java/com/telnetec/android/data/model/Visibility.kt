/*
 * Gson reads and writes the lowercase wire strings through SerializedName. rawValue holds the same
 * strings, and displayName maps each constant to a capitalized label.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * Visibility setting, public or private.
 */
enum class Visibility(val rawValue: String) {
    @SerializedName("public") PUBLIC("public"),
    @SerializedName("private") PRIVATE("private");

    val displayName: String
        get() = when (this) {
            PUBLIC -> "Public"
            PRIVATE -> "Private"
        }
}
