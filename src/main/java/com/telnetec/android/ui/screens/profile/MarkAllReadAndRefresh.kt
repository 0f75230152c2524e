package com.telnetec.android.ui.screens.profile

import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.AppState

private suspend fun markAllReadAndRefresh(appState: AppState) {
    // A failure to mark all read is swallowed, so the badge refresh below still runs.
    runCatching { ServiceLocator.notificationService.markAllRead() }
    appState.triggerBadgeRefresh()
}
