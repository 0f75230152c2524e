/*
 * Request body carrying the single UserRole that the promotion asks for.
 */
package com.telnetec.android.data.model

data class RolePromotionRequest(
    val role: UserRole
)
