/*
 * Shows the main scaffold and, once on first composition, starts session work when a stored token
 * exists.
 */
package com.telnetec.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.telnetec.android.ServiceLocator
import com.telnetec.android.ui.navigation.MainScaffold

@Composable
fun RootView() {
    LaunchedEffect(Unit) {
        // Without a token, neither the user load nor badge polling runs.
        ServiceLocator.authService.takeIf { it.hasToken() }?.let {
            // A failed user load doesn't stop badge polling
            runCatching { it.loadCurrentUser() }
            ServiceLocator.appState.startBadgePolling()
        }
    }
    MainScaffold()
}
