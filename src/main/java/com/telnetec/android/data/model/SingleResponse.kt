/*
 * Generic API response envelope; every field has a default, so success is false and the rest null
 * unless set.
 */
package com.telnetec.android.data.model

data class SingleResponse<T>(
    val success: Boolean = false,
    val message: String? = null,
    val data: T? = null,
    val errors: List<APIError>? = null
)
