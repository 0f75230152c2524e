package com.telnetec.android.data.model

/**
 * Update user title request
 */
data class UserTitleRequest(
    val title: String? = null
)
