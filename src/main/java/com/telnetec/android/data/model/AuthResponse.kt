/*
 * Bundles an APIUser and a token string into one immutable value.
 */
package com.telnetec.android.data.model

data class AuthResponse(
    val user: APIUser,
    val token: String
)
