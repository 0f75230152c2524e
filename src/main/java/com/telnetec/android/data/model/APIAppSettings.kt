package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

import java.util.Locale

data class APIAppSettings(
    @SerializedName("donation_url")
    val donationUrl: String? = null,
) {
    /** Trimmed donation URL; null if unset or not an http(s) link. */
    val donationLinkOrNull: String?
        get() {
            val s = donationUrl?.trim().orEmpty()
            if (s.isEmpty()) return null
            // Locale.ROOT keeps the scheme check independent of device locale; the original casing
            // is returned.
            val lower = s.lowercase(Locale.ROOT)
            if (!lower.startsWith("http://") && !lower.startsWith("https://")) return null
            return s
        }
}
