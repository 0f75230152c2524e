/*
 * Request body carrying a reset token and the new password.
 */
package com.telnetec.android.data.model

data class ResetPasswordRequest(
    val token: String,
    val password: String
)
