package com.telnetec.android.data

import com.telnetec.android.data.model.APIUser

// Process-wide state of the authenticated user.
object Session {
    /**
     * These are plain vars with no synchronization, and both start null.
     */
    var currentUserId: String? = null
    var currentUser: APIUser? = null
}
