/*
 * Result of a delete request: a success flag, an optional message and an optional list of API
 * errors.
 */
package com.telnetec.android.data.model

data class DeleteResponse(
    val success: Boolean = false,
    val message: String? = null,
    val errors: List<APIError>? = null
)
