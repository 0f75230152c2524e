package com.telnetec.android.ui.screens.community

import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIGroup

/**
 * Best-effort fetch of metagroups. Returns `null` on any error so the
 * screen can render whatever else loaded.
 */
suspend fun fetchMetaGroups(): List<APIGroup>? = try {
    ServiceLocator.groupService.fetchMetaGroups()
} catch (_: Throwable) {
    // Null rather than empty, so callers can tell a failure from having no metagroups.
    null
}
