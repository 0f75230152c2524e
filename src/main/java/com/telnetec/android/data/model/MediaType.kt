package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

/** Kind of a media item; Gson reads and writes the SerializedName strings, equal to rawValue. */
enum class MediaType(val rawValue: String) {
    @SerializedName("image") IMAGE("image"),
    @SerializedName("video") VIDEO("video"),
}
