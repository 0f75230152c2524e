package com.telnetec.android.data.model

/** `{success, data: [...]}` list envelope; a missing `data` reads as null. */
data class ListResponse<T>(
    val success: Boolean = true,
    val data: List<T>? = null,
)
