/*
 * Loads notifications into local Compose state and shows a spinner, an error message, an empty
 * message or a clickable list. A shared unread count in AppState is kept in step with what is
 * shown. NotificationsScreen owns the list state and hands it to markRead. Both read-marking paths
 * change the list and the count first, then call the notification service in a coroutine and
 * trigger a badge refresh whatever the result. NotificationRow draws one entry, with
 * notificationTypeLabel for its heading and payload fields for a detail line, and tapping a row
 * marks it read before routing by type.
 */
package com.telnetec.android.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.AppState
import com.telnetec.android.data.model.APINotification
import com.telnetec.android.data.model.DateUtils
import com.telnetec.android.data.model.relativeShortText
import com.telnetec.android.ui.navigation.Routes
import com.telnetec.android.ui.navigation.openProduct
import com.telnetec.android.ui.theme.TelneTecBackground
import com.telnetec.android.ui.theme.TelneTecPrimary
import com.telnetec.android.ui.theme.TelneTecSurface
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun NotificationsScreen(navController: NavController) {
    // Coroutines launched from the click handlers and from markRead use this scope, so they are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val appState = ServiceLocator.appState
    // null means nothing has loaded yet, which differs from an empty list: the spinner and error
    // branches depend on null, while an empty list shows the empty message.
    val notifications = remember { mutableStateOf<List<APINotification>?>(null) }
    // Starts true so the first frame shows the spinner; if it started false, the null list would
    // fall through to the empty message before the effect runs.
    val isLoading = remember { mutableStateOf(true) }
    val loadFailed = remember { mutableStateOf(false) }
    // Changed only by tapping the error text; each change restarts the load effect below.
    val retryCount = remember { mutableIntStateOf(0) }

    // Keyed on retryCount, so it runs once on entry with count 0 and again for each retry,
    // cancelling any load still running.
    LaunchedEffect(retryCount.intValue) {
        isLoading.value = true
        loadFailed.value = false
        // runCatching turns any thrown failure into the onFailure branch instead of letting it
        // escape the effect; the request asks for a limit of 100.
        runCatching { ServiceLocator.notificationService.fetchNotifications(limit = 100) }
            .onSuccess {
                notifications.value = it.notifications
                // The fetched unread count replaces the shared value, overriding any optimistic
                // decrements made earlier.
                appState.notificationUnreadCount.value = it.unreadCount
            }
            .onFailure {
                // A failed reload leaves a list that is already shown on screen; the error state
                // appears only when there is nothing to show.
                if (notifications.value == null) loadFailed.value = true
            }
        // Cleared on both outcomes; once a list exists the spinner no longer shows, since its
        // branch also needs the list to be null.
        isLoading.value = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TelneTecBackground),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = { navController.popBackStack() },
                content = ComposableSingletonsNotificationsScreen.backIcon,
            )
            Text(
                stringResource(R.string.notifications_title),
                style = MaterialTheme.typography.titleLarge,
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.weight(1f))
            // Shown only while at least one entry is unread, and hidden for a null list; the
            // optimistic clear below marks every entry read, so the button disappears right after
            // a tap.
            if (notifications.value?.any { !it.isRead } == true) {
                TextButton(
                    onClick = {
                        // Optimistic clear, silent backend sync.
                        notifications.value = notifications.value?.map {
                            // Unread entries get the current time formatted by
                            // DateUtils.formatIso; entries already read keep their own readAt.
                            if (it.isRead) it else it.copy(readAt = DateUtils.formatIso(Instant.now()))
                        }
                        appState.notificationUnreadCount.value = 0
                        scope.launch { markAllReadAndRefresh(appState) }
                    },
                    content = ComposableSingletonsNotificationsScreen.markAllReadLabel,
                )
            }
        }

        when {
            // Order matters: during a retry from the error state loadFailed is reset and the list
            // is still null, so the spinner wins; loading with a list present falls through to the
            // list.
            isLoading.value && notifications.value == null -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = TelneTecPrimary, strokeWidth = 2.dp)
                }
            }
            loadFailed.value -> {
                Box(
                    modifier = Modifier.fillMaxSize().padding(32.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Tapping the message increments retryCount, which relaunches the load effect.
                    Text(
                        text = stringResource(R.string.notifications_error),
                        color = Color.White.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.clickable { retryCount.intValue++ },
                    )
                }
            }
            // Reached after a successful load that returned no entries.
            notifications.value.isNullOrEmpty() -> {
                Box(
                    modifier = Modifier.fillMaxSize().padding(32.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.notifications_empty),
                        color = Color.White.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keys are notification ids, so ids must be unique within the list; Compose
                    // rejects duplicate keys in a lazy list. Other types open their linked product;
                    // one without a product only marks the item read and stays on this screen.
                    items(notifications.value ?: emptyList(), key = { it.id }) { n ->
                        NotificationRow(
                            notification = n,
                            onClick = {
                                // The notification is marked read before any navigation.
                                if (!n.isRead) markRead(appState, scope, notifications, n)
                                when (n.type) {
                                    "claim_created", "claim_revoked", "claim_confirm_request",
                                    "pickup_reminder", "claim_completed", "claim_no_show",
                                    "expiry_confirm" -> navController.navigate(Routes.MY_CLAIMS)
                                    "creator_lapsed" -> navController.navigate(Routes.HOST_INVITES)
                                    else -> n.linkedProductId?.let { productId -> navController.openProduct(productId) }
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Runs after the mark-all button's optimistic clear; a failed server call is swallowed and the
 * badge refresh runs either way.
 */
private suspend fun markAllReadAndRefresh(appState: AppState) {
    runCatching { ServiceLocator.notificationService.markAllRead() }
    appState.triggerBadgeRefresh()
}

/**
 * Marks one notification read locally, then on the server. The list state is given a new list from
 * map rather than edited in place, so Compose sees the change and recomposes.
 */
private fun markRead(
    appState: AppState,
    scope: CoroutineScope,
    notifications: MutableState<List<APINotification>?>,
    n: APINotification,
) {
    // Prevents a second decrement if called for an entry already read; the row click also checks
    // this before calling.
    if (n.isRead) return
    // Optimistic update first.
    notifications.value = notifications.value?.map {
        // Matches by id, so only the tapped entry is copied; every other entry keeps its instance.
        if (it.id == n.id) it.copy(readAt = DateUtils.formatIso(Instant.now())) else it
    }
    // Clamped at zero: a count of 3 becomes 2, and 0 stays 0 when the shared count was already
    // cleared, for example by mark-all.
    appState.notificationUnreadCount.value = maxOf(0, appState.notificationUnreadCount.value - 1)
    // The server call runs in the screen's scope; a failure is swallowed and the local read state
    // is not rolled back.
    scope.launch {
        runCatching { ServiceLocator.notificationService.markRead(n.id) }
        appState.triggerBadgeRefresh()
    }
}

/**
 * Draws one notification as a rounded clickable card with an unread dot, a type heading that is
 * semi-bold while unread, an optional detail line and an optional relative time.
 */
@Composable
private fun NotificationRow(
    notification: APINotification,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(TelneTecSurface)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot keeps its 8 dp size when read and only turns transparent, so the text lines up
        // the same in read and unread rows.
        Box(
            modifier = Modifier
                .size(8.dp)
                .background(
                    if (notification.isRead) Color.Transparent else TelneTecPrimary,
                    CircleShape,
                ),
        )
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                notificationTypeLabel(notification.type),
                style = MaterialTheme.typography.bodyMedium,
                color = Color.White,
                fontWeight = if (notification.isRead) FontWeight.Normal else FontWeight.SemiBold,
            )
            // Detail line: product title + a couple of optional payload fields.
            val details = buildList {
                notification.payloadString("product_title")?.let { add(it) }
                // Only creator_lapsed rows add a person part: the note if present, otherwise the
                // username with an @ prefix, so username user1 gives @user1; with neither, nothing
                // is added.
                if (notification.type == "creator_lapsed") {
                    (notification.payloadString("note")
                        ?: notification.payloadString("username")?.let { "@$it" })?.let { add(it) }
                }
                // With product_title Bread and offered_quantity 2 the line reads Bread, a middle
                // dot, then the formatted quantity string; with no fields the list is empty and
                // joins to an empty string.
                notification.payloadInt("offered_quantity")?.let {
                    add(stringResource(R.string.notification_offered_quantity, it))
                }
            }.joinToString(" · ")
            // An empty detail string skips this Text rather than leaving a blank line; long
            // details are cut to one line.
            if (details.isNotEmpty()) Text(
                details,
                style = MaterialTheme.typography.bodySmall,
                color = Color.White.copy(alpha = 0.6f),
                maxLines = 1,
            )
            // Rows without a created time show no time line.
            notification.createdAt?.let {
                Text(
                    relativeShortText(it),
                    style = MaterialTheme.typography.labelSmall,
                    color = Color.White.copy(alpha = 0.5f),
                )
            }
        }
    }
}

/**
 * Covers more types than the row click routes by name: claim_disputed, for example, gets a label
 * here but opens its linked product, if any, when tapped. An unknown type such as order_ready is
 * shown as Order ready.
 */
@Composable
private fun notificationTypeLabel(type: String): String = when (type) {
    "claim_created" -> stringResource(R.string.notif_type_claim_created)
    "claim_revoked" -> stringResource(R.string.notif_type_claim_revoked)
    "claim_confirm_request" -> stringResource(R.string.notif_type_claim_confirm_request)
    "pickup_reminder" -> stringResource(R.string.notif_type_pickup_reminder)
    "claim_completed" -> stringResource(R.string.notif_type_claim_completed)
    "claim_no_show" -> stringResource(R.string.notif_type_claim_no_show)
    "claim_disputed" -> stringResource(R.string.notif_type_claim_disputed)
    "expiry_confirm" -> stringResource(R.string.notif_type_expiry_confirm)
    "creator_lapsed" -> stringResource(R.string.notif_type_creator_lapsed)
    "claim_offered" -> stringResource(R.string.notif_type_claim_offered)
    "offer_expired" -> stringResource(R.string.notif_type_offer_expired)
    "claim_activated" -> stringResource(R.string.notif_type_claim_activated)
    "claim_host_no_show" -> stringResource(R.string.notif_type_claim_host_no_show)
    "host_cancelled" -> stringResource(R.string.notif_type_host_cancelled)
    "giveaway_window_closed" -> stringResource(R.string.notif_type_giveaway_window_closed)
    // Unknown types: underscores to spaces, first letter capitalised.
    else -> type.replace('_', ' ').replaceFirstChar { it.uppercase() }
}
