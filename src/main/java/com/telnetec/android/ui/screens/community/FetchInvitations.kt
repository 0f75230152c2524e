package com.telnetec.android.ui.screens.community

import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIGroup

/**
 * Best-effort fetch of my invitations. Returns an empty list on any error
 * so a failure never breaks the rest of the screen.
 */
suspend fun fetchInvitations(): List<APIGroup> = try {
    // Any Throwable, not only network errors, ends in the empty list below.
    ServiceLocator.authService.fetchMyInvitations()
} catch (_: Throwable) {
    emptyList()
}
