package com.telnetec.android.ui.screens.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController

import com.telnetec.android.data.AppState
import com.telnetec.android.data.model.APINotification
import com.telnetec.android.ui.navigation.openProduct

import kotlinx.coroutines.CoroutineScope

@Composable
private fun LazyItemScope.NotificationItem(
    index: Int,
    items: List<APINotification>,
    appState: AppState,
    scope: CoroutineScope,
    navController: NavController,
    notificationsState: MutableState<List<APINotification>>
) {
    val notification = items[index]
    // Remembered per notification, so the row keeps the same tap lambda across recompositions.
    val onTap = remember(appState, scope, notification, navController) {
        {
            // The notification is marked read before any navigation. A linked product and the
            // lapsed-creator route can both be opened by one tap.
            markRead(appState, scope, notificationsState, notification)
            notification.linkedProductId?.let { productId -> openProduct(navController, productId) }
            if (notification.type == "creator_lapsed") {
                navController.navigate("hostInvites")
            }
        }
    }
    NotificationRow(n = notification, onTap = onTap)
}
