package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

/** Home-place response envelope; `home_place` is null when no place is set. */
data class HomePlaceEnvelope(
    @SerializedName("home_place") val homePlace: HomePlace? = null,
)
