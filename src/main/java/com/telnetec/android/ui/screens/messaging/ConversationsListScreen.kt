package com.telnetec.android.ui.screens.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddComment
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIConversation
import com.telnetec.android.data.model.relativeShortText
import com.telnetec.android.data.remote.userFacingMessage
import com.telnetec.android.ui.components.EmptyStateView
import com.telnetec.android.ui.components.ErrorView
import com.telnetec.android.ui.components.LoadingView
import com.telnetec.android.ui.components.RemoteImage
import com.telnetec.android.ui.navigation.Routes
import com.telnetec.android.ui.navigation.openConversation
import com.telnetec.android.ui.theme.TelneTecBackground
import com.telnetec.android.ui.theme.TelneTecBadgeRed
import com.telnetec.android.ui.theme.TelneTecOnPrimary
import com.telnetec.android.ui.theme.TelneTecPrimary
import kotlinx.coroutines.launch

/**
 * The user's direct conversations, most recent first (`GET /conversations`, a cursor list whose
 * next page loads when its end is shown). Each row shows the peer, the last message, its time and
 * the unread count; a tap opens the conversation. "New message" opens the user search.
 */
@Composable
fun ConversationsListScreen(navController: NavController) {
    val context = LocalContext.current
    val service = ServiceLocator.conversationService
    val scope = rememberCoroutineScope()

    var conversations by remember { mutableStateOf<List<APIConversation>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var isLoadingMore by remember { mutableStateOf(false) }
    var hasMore by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Loads the first page again; the list on screen stays until the answer arrives.
    fun load() {
        scope.launch {
            isLoading = true
            errorMessage = null
            try {
                val response = service.fetchConversations()
                conversations = response.data ?: emptyList()
                hasMore = response.hasMore ?: false
            } catch (e: Exception) {
                errorMessage = e.userFacingMessage(context.getString(R.string.msg_failed_to_load_conversations))
            }
            isLoading = false
        }
    }

    // The page after the last conversation shown; ids already held are skipped.
    fun loadMore() {
        val last = conversations.lastOrNull()?.id ?: return
        if (isLoadingMore) return
        isLoadingMore = true
        scope.launch {
            runCatching { service.fetchConversations(before = last) }.onSuccess { response ->
                val page = response.data ?: emptyList()
                conversations = conversations + page.filter { c -> conversations.none { it.id == c.id } }
                hasMore = response.hasMore ?: false
            }
            isLoadingMore = false
        }
    }

    // Runs each time the screen enters composition, so coming back from a conversation shows its
    // new last message and unread count.
    LaunchedEffect(Unit) { load() }

    Column(modifier = Modifier.fillMaxSize().background(TelneTecBackground)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircleIconButton(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back)) {
                navController.popBackStack()
            }
            Text(
                text = stringResource(R.string.msg_messages),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = Color.White,
                modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
            )
            Button(
                onClick = { navController.navigate(Routes.NEW_CONVERSATION) },
                colors = ButtonDefaults.buttonColors(containerColor = TelneTecPrimary, contentColor = TelneTecOnPrimary),
            ) {
                Icon(Icons.Default.AddComment, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.size(8.dp))
                Text(stringResource(R.string.msg_new_message), fontWeight = FontWeight.Bold)
            }
        }

        val error = errorMessage
        when {
            isLoading && conversations.isEmpty() -> LoadingView()
            error != null && conversations.isEmpty() -> ErrorView(error) { load() }
            conversations.isEmpty() -> EmptyStateView(
                Icons.Outlined.ChatBubbleOutline,
                stringResource(R.string.msg_no_conversations_yet),
            )
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                items(conversations, key = { it.id }) { conv ->
                    ConversationRow(conv) { navController.openConversation(conv.id, conv.peerUserId) }
                }
                if (hasMore) {
                    item {
                        // Shown once the end of the list scrolls into view, which asks for the
                        // next page.
                        LaunchedEffect(conversations.size) { loadMore() }
                        Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(modifier = Modifier.size(22.dp), color = TelneTecPrimary, strokeWidth = 2.dp)
                        }
                    }
                }
            }
        }
    }
}

/** One conversation: avatar, peer name, last message, its time and the unread badge. */
@Composable
private fun ConversationRow(conv: APIConversation, onClick: () -> Unit) {
    // Name order: display name, username, then a generic label.
    val name = conv.otherDisplayName ?: conv.otherUsername ?: stringResource(R.string.msg_unknown)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RemoteImage(conv.otherAvatar, Modifier.size(48.dp).clip(CircleShape), contentDescription = name)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    name,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = if (conv.hasUnread) FontWeight.Bold else FontWeight.SemiBold,
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    relativeShortText(conv.lastMessageAt ?: conv.createdAt),
                    style = MaterialTheme.typography.labelSmall,
                    color = Color.White.copy(alpha = 0.5f),
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A deleted last message shows the deleted marker instead of its (empty) text.
                val isDeleted = conv.lastMessageDeletedAt != null
                Text(
                    if (isDeleted) stringResource(R.string.deleted_marker) else conv.lastMessageContent.orEmpty(),
                    style = MaterialTheme.typography.bodyMedium,
                    fontStyle = if (isDeleted) FontStyle.Italic else FontStyle.Normal,
                    color = Color.White.copy(alpha = if (conv.hasUnread) 0.9f else 0.6f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                if (conv.hasUnread) {
                    Spacer(Modifier.width(8.dp))
                    Box(
                        modifier = Modifier
                            .defaultMinSize(minWidth = 20.dp, minHeight = 20.dp)
                            .background(TelneTecBadgeRed, CircleShape)
                            .padding(horizontal = 6.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            (conv.unreadCount ?: 0).toString(),
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold,
                            color = Color.White,
                        )
                    }
                }
            }
        }
    }
}
