package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

/** Body of `PUT /auth/me/password`. */
data class ChangePasswordRequest(
    @SerializedName("current_password") val currentPassword: String,
    @SerializedName("new_password") val newPassword: String,
)

/** Body of `POST /auth/forgot-password`. */
data class ForgotPasswordRequest(val email: String)

/** Body of `POST /auth/me/secure`: gives a provisional account its email and password. */
data class SecureAccountRequest(val email: String, val password: String)
