package com.telnetec.android.ui.screens.messaging

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.ChatKind
import com.telnetec.android.data.ChatDrafts
import com.telnetec.android.data.Session
import com.telnetec.android.data.model.APIConversation
import com.telnetec.android.data.model.APIDirectMessage
import com.telnetec.android.data.model.ReportContentType
import com.telnetec.android.data.model.UserProfile
import com.telnetec.android.data.remote.userFacingMessage
import com.telnetec.android.data.remote.ConversationAPIService
import com.telnetec.android.ui.components.LoadingView
import com.telnetec.android.ui.navigation.openUser
import com.telnetec.android.ui.theme.TelneTecBackground
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecPrimary
import kotlinx.coroutines.delay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ConversationDetailScreen(
    navController: NavController,
    conversationId: String?,
    peerUserId: String?,
    productId: String? = null,
) {
    val context = LocalContext.current
    val conversationService = ServiceLocator.conversationService
    // Drafts and pending sends are keyed by this user id as well as the chat kind and conversation
    // id.
    val currentUserId = Session.currentUserId

    var conversation by remember { mutableStateOf<APIConversation?>(null) }
    var peerProfile by remember { mutableStateOf<UserProfile?>(null) }
    // Kept as a MutableState object, not only a delegate, so refreshNewest can write the list from
    // the polling loop and the delete effect.
    val messagesState = remember { mutableStateOf<List<APIDirectMessage>>(emptyList()) }
    var messages by messagesState
    var isLoading by remember { mutableStateOf(true) }
    var isLoadingMore by remember { mutableStateOf(false) }
    // Held as a state object for the same reason as messagesState, because refreshNewest updates
    // it.
    val hasMoreState = remember { mutableStateOf(false) }
    var hasMore by hasMoreState
    var messageText by remember { mutableStateOf("") }
    var isSending by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var blockedIds by remember { mutableStateOf<Set<String>>(emptySet()) }

    var isMenuExpanded by remember { mutableStateOf(false) }
    var messageToReport by remember { mutableStateOf<APIDirectMessage?>(null) }
    var messageToDelete by remember { mutableStateOf<APIDirectMessage?>(null) }
    var showBlockConfirm by remember { mutableStateOf(false) }
    var showUnblockConfirm by remember { mutableStateOf(false) }
    var showDeleteConversationConfirm by remember { mutableStateOf(false) }

    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // The draft cache.
    val drafts = ServiceLocator.chatDrafts

    // Prefers the conversation's peer id and falls back to the navigation argument until the
    // conversation is loaded.
    val resolvedPeerId = conversation?.peerUserId ?: peerUserId
    val isPeerBlocked = resolvedPeerId != null && blockedIds.contains(resolvedPeerId)
    // Name order: conversation display name, conversation username, fetched profile, then a
    // generic label.
    val otherDisplayName = conversation?.otherDisplayName
        ?: conversation?.otherUsername
        ?: peerProfile?.displayNameOrUsername
        ?: stringResource(R.string.msg_user)

    // Load conversation + blocks once.
    LaunchedEffect(Unit) {
        try {
            // A failed block-list fetch is ignored and blockedIds stays empty, so the peer is
            // treated as not blocked.
            runCatching { ServiceLocator.blockService.fetchBlockedUsers() }.getOrNull()?.let { blocks ->
                blockedIds = blocks.map { it.blockedId }.toSet()
            }

            var found: APIConversation? = null
            if (conversationId != null) {
                // Only the first 100 conversations are searched. A conversation outside them, or a
                // failed fetch, leaves found null and falls through to the peer path below.
                found = runCatching { conversationService.fetchConversations(limit = 100).data }
                    .getOrNull()
                    ?.find { it.id == conversationId }
            }

            // No saved conversation yet: open (or create) one for the peer.
            if (found == null && peerUserId != null) {
                // Not wrapped in runCatching, so a failure here jumps to the catch below. That
                // leaves conversation null, so polling never starts and the input stays disabled.
                found = conversationService.createOrGetConversation(
                    withUserId = peerUserId,
                    productId = productId,
                )
            }

            // Setting conversation gives activeConversationId a value, which starts the
            // draft-restore and polling effects.
            conversation = found
            val resolved = found

            // Could not find or open a conversation for this peer: show an error.
            if (resolved == null) {
                errorMessage = context.getString(R.string.msg_failed_to_start_conversation)
                isLoading = false
                // conversation is null here, so the poll effect returns at once; isLoading has to
                // be cleared here instead.
                return@LaunchedEffect
            }

            // Only look the peer up separately when the conversation carries no name for them.
            // Best-effort: a failed lookup does not surface an error.
            if (resolved.otherDisplayName == null && resolved.otherUsername == null) {
                // The assignment is inside runCatching, so a failed lookup leaves peerProfile null
                // and the name falls back to the generic label.
                runCatching { peerProfile = ServiceLocator.userService.fetchUserProfileById(resolved.peerUserId) }
            }
        } catch (e: Exception) {
            // conversation stays null here, so the input stays disabled and no polling starts.
            errorMessage = e.userFacingMessage(context.getString(R.string.msg_failed_to_start_conversation))
            isLoading = false
        }
    }

    val activeConversationId = conversation?.id

    // Restore the saved draft for this conversation once its id is known; only fills an empty input.
    LaunchedEffect(activeConversationId) {
        // Text typed before the id was known is kept rather than replaced by the saved draft.
        if (activeConversationId != null && messageText.isEmpty()) {
            messageText = drafts.load(currentUserId, ChatKind.DIRECT, activeConversationId)
        }
    }

    // The in-flight send for this conversation. When it clears, the input is rebuilt from the
    // finished send; see `inputAfterSend`.
    val pendingSends by drafts.pendingSends.collectAsState()
    val pendingSend = drafts.pendingSend(pendingSends, currentUserId, ChatKind.DIRECT, activeConversationId)
    // A plain array rather than state, so recording the previous pending send causes no
    // recomposition. It lets the effect below see the value held before this change.
    val lastPendingSend = remember { arrayOfNulls<String>(1) }
    LaunchedEffect(pendingSend) {
        val previous = lastPendingSend[0]
        lastPendingSend[0] = pendingSend
        // Acts only on the step from a pending send to none, i.e. a send that just finished. The
        // first run has no previous value and does nothing.
        if (pendingSend == null && previous != null) {
            messageText = drafts.inputAfterSend(
                currentUserId,
                ChatKind.DIRECT,
                activeConversationId,
                previous,
                messageText,
            )
        }
    }

    // Poll messages every 4s. Only surface an error when there is nothing on screen yet.
    LaunchedEffect(activeConversationId) {
        // Restarts when the conversation id changes and stops when the screen leaves composition.
        // With no id, nothing is polled.
        val convId = activeConversationId ?: return@LaunchedEffect
        while (true) {
            val result = runCatching {
                refreshNewest(conversationService, messagesState, hasMoreState, convId)
            }
            if (result.exceptionOrNull() != null && messages.isEmpty()) {
                errorMessage = context.getString(R.string.msg_failed_to_load_messages)
            }
            // Cleared after the first attempt whether or not it succeeded, so the loading view
            // gives way to the list or the empty prompt.
            isLoading = false
            delay(4000L)
        }
    }

    // Keep a newly received message on screen. The list is reverse-laid-out with the newest at
    // item 0, so scroll to the top.
    val topItemId = messages.firstOrNull()?.id
    // Runs only when the id of item 0 changes. Older messages added further down leave item 0
    // unchanged and do not scroll the list.
    LaunchedEffect(topItemId) {
        // On the first run topItemId is null and the list is empty, so nothing scrolls.
        if (messages.isNotEmpty()) {
            listState.animateScrollToItem(0)
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(TelneTecBackground)) {
        // ── Header ─────────────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            CircleIconButton(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back)) {
                navController.popBackStack()
            }
            // Tap the peer's name to open their profile; disabled until the peer id is known.
            Text(
                text = otherDisplayName,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = Color.White,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp)
                    .clickable(enabled = resolvedPeerId != null) { openPeerProfile(resolvedPeerId, navController) },
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
            // The Box anchors the dropdown to the menu button.
            Box {
                IconButton(onClick = { isMenuExpanded = true }) {
                    Icon(Icons.Default.MoreVert, stringResource(R.string.more), tint = TelneTecPrimary)
                }
                DropdownMenu(
                    expanded = isMenuExpanded,
                    onDismissRequest = { isMenuExpanded = false },
                ) {
                    menuContent(
                        isPeerBlocked,
                        onDismiss = { isMenuExpanded = false },
                        onBlockRequest = { showBlockConfirm = true },
                        onUnblockRequest = { showUnblockConfirm = true },
                        onDeleteConversation = { showDeleteConversationConfirm = true },
                    )
                }
            }
        }

        // ── Messages ───────────────────────────────────────────────────
        Box(modifier = Modifier.weight(1f)) {
            // After the first poll isLoading is false, so later polls never bring the loading view
            // back.
            if (isLoading && messages.isEmpty()) {
                LoadingView()
            } else if (messages.isEmpty()) {
                // Empty conversation: prompt to start it.
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Icon(
                        Icons.Outlined.ChatBubbleOutline,
                        contentDescription = null,
                        modifier = Modifier.size(44.dp),
                        tint = Color.White.copy(alpha = 0.4f),
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = stringResource(R.string.msg_start_the_conversation),
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color.White.copy(alpha = 0.6f),
                    )
                }
            } else {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Bottom,
                    // Reverse so newest is at the bottom without manual scrolling
                    reverseLayout = true,
                    contentPadding = PaddingValues(vertical = 8.dp),
                ) {
                    messageListContent(
                        messages,
                        currentUserId,
                        isPeerBlocked,
                        conversation,
                        hasMore,
                        isLoadingMore,
                        scope,
                        conversationService,
                        onReport = { messageToReport = it },
                        onDelete = { messageToDelete = it },
                        onBlockRequest = { showBlockConfirm = true },
                        onMessagesChange = { messages = it },
                        onHasMoreChange = { hasMore = it },
                        onLoadingMoreChange = { isLoadingMore = it },
                    )
                }
            }
        }

        // Error banner
        errorMessage?.let { msg ->
            Text(
                text = msg,
                color = TelneTecError,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }

        // Blocked banner
        if (isPeerBlocked) {
            Column(
                modifier = Modifier.fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.5f))
                    .padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Block, null, Modifier.size(18.dp), tint = TelneTecError)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = stringResource(R.string.msg_you_have_blocked_this_user),
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color.White.copy(alpha = 0.7f),
                    )
                }
                TextButton(
                    onClick = { showUnblockConfirm = true },
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .background(TelneTecPrimary.copy(alpha = 0.15f), CircleShape),
                ) { Text(stringResource(R.string.action_unblock), color = TelneTecPrimary, fontWeight = FontWeight.Bold) }
            }
        }

        // ── Input bar ──────────────────────────────────────────────────
        MessageInputBar(
            messageText,
            { text ->
                messageText = text
                // Every keystroke saves the draft, so leaving the screen keeps unsent text. Until
                // the conversation loads, the id passed is null.
                drafts.save(currentUserId, ChatKind.DIRECT, activeConversationId, text)
            },
            if (isPeerBlocked) {
                stringResource(R.string.msg_unblock_to_send_messages)
            } else {
                stringResource(R.string.msg_message_placeholder)
            },
            isPeerBlocked || conversation == null,
            isSending || pendingSend != null,
        ) {
            // Receives pendingSend and the text as they stand in this composition; results come
            // back only through the callbacks, and the sent message joins the list as it stands
            // when the send ends.
            inputSubmit(
                pendingSend,
                scope,
                conversation,
                messageText,
                drafts,
                currentUserId,
                context,
                conversationService,
                productId,
                onIsSending = { isSending = it },
                onMessages = { sentList -> messages = sentList + messages.filter { m -> sentList.none { it.id == m.id } } },
                onMessageText = { messageText = it },
                onError = { errorMessage = it },
            )
        }
    }

    // Dialogs
    messageToReport?.let { msg ->
        ReportDialog(
            ReportContentType.DIRECT_MESSAGE,
            msg.id,
            msg.sender,
        ) { messageToReport = null }
    }
    // Deletion starts as soon as a message is chosen; there is no confirmation step here. The
    // effect is keyed on the message id. messageToDelete is cleared afterwards whether the delete
    // succeeded, failed or no conversation existed.
    messageToDelete?.let { msg ->
        LaunchedEffect(msg.id) {
            val convId = conversation?.id
            if (convId != null) {
                try {
                    conversationService.deleteMessage(convId, msg.id)
                    // Reload the newest page so the deleted message leaves the list. This reload
                    // shares the try, so its failure also shows the delete error.
                    refreshNewest(conversationService, messagesState, hasMoreState, convId)
                } catch (_: Exception) {
                    errorMessage = context.getString(R.string.msg_failed_to_delete_message)
                }
            }
            messageToDelete = null
        }
    }
    if (showBlockConfirm) {
        ConfirmDialog(
            stringResource(R.string.msg_block_user),
            stringResource(R.string.msg_block_user_confirm),
            stringResource(R.string.action_block),
            onConfirm = { blockUser(scope, resolvedPeerId, context, blockedIds, { blockedIds = it }) { errorMessage = it } },
            onDismiss = { showBlockConfirm = false },
        )
    }
    if (showUnblockConfirm) {
        ConfirmDialog(
            stringResource(R.string.msg_unblock_user),
            stringResource(R.string.msg_unblock_user_confirm),
            stringResource(R.string.action_unblock), false,
            { unblockUser(scope, resolvedPeerId, context, blockedIds, { blockedIds = it }) { errorMessage = it } },
            { showUnblockConfirm = false }
        )
    }
    if (showDeleteConversationConfirm) {
        ConfirmDialog(
            stringResource(R.string.msg_delete_conversation),
            stringResource(R.string.msg_delete_conversation_message),
            stringResource(R.string.action_delete),
            onConfirm = { deleteConversation(scope, conversationService, conversation, navController) },
            onDismiss = { showDeleteConversationConfirm = false },
        )
    }
}

/** Opens the peer's profile; does nothing while the peer id is unknown. */
private fun openPeerProfile(peerId: String?, navController: NavController) {
    peerId?.let { navController.openUser(it) }
}

/**
 * The header menu: block or unblock the peer, and delete the conversation. Each item closes the
 * menu before it asks for confirmation.
 */
@Composable
private fun ColumnScope.menuContent(
    isPeerBlocked: Boolean,
    onDismiss: () -> Unit,
    onBlockRequest: () -> Unit,
    onUnblockRequest: () -> Unit,
    onDeleteConversation: () -> Unit,
) {
    if (isPeerBlocked) {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.msg_unblock_user)) },
            onClick = { onDismiss(); onUnblockRequest() },
        )
    } else {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.msg_block_user), color = TelneTecError) },
            onClick = { onDismiss(); onBlockRequest() },
        )
    }
    DropdownMenuItem(
        text = { Text(stringResource(R.string.msg_delete_conversation), color = TelneTecError) },
        onClick = { onDismiss(); onDeleteConversation() },
    )
}

/**
 * The message rows, newest first, and, while older pages exist, the load-earlier row after them
 * (above the oldest message in the reversed list).
 */
private fun LazyListScope.messageListContent(
    messages: List<APIDirectMessage>,
    currentUserId: String?,
    isPeerBlocked: Boolean,
    conversation: APIConversation?,
    hasMore: Boolean,
    isLoadingMore: Boolean,
    scope: CoroutineScope,
    conversationService: ConversationAPIService,
    onReport: (APIDirectMessage) -> Unit,
    onDelete: (APIDirectMessage) -> Unit,
    onBlockRequest: () -> Unit,
    onMessagesChange: (List<APIDirectMessage>) -> Unit,
    onHasMoreChange: (Boolean) -> Unit,
    onLoadingMoreChange: (Boolean) -> Unit,
) {
    // Keys must be unique. Every merge into the list dedupes by id to keep that true.
    items(messages.size, key = { messages[it].id }) { index ->
        MessageItemContent(this, index, messages, currentUserId, isPeerBlocked, onDelete, onReport, onBlockRequest)
    }
    if (hasMore) {
        item {
            EarlierMessagesItem(
                scope, conversationService, conversation, isLoadingMore, messages,
                onMessagesChange, onHasMoreChange, onLoadingMoreChange,
            )
        }
    }
}

@Composable
private fun LazyItemScope.EarlierMessagesItem(
    scope: CoroutineScope,
    service: ConversationAPIService,
    conversation: APIConversation?,
    isLoadingEarlier: Boolean,
    messages: List<APIDirectMessage>,
    onMessagesChange: (List<APIDirectMessage>) -> Unit,
    onHasMoreChange: (Boolean) -> Unit,
    onLoadingMoreChange: (Boolean) -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner replaces the button while earlier messages load, so a second tap cannot
        // start another load.
        if (isLoadingEarlier) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = TelneTecPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            TextButton(
                onClick = {
                    loadEarlier(
                        scope, service, conversation, messages, isLoadingEarlier,
                        onMessagesChange, onHasMoreChange, onLoadingMoreChange,
                    )
                },
            ) {
                Text(
                    stringResource(R.string.msg_load_earlier_messages),
                    color = TelneTecPrimary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

/** Fetches the page before the oldest loaded message and appends it to the newest-first list. */
private fun loadEarlier(
    scope: CoroutineScope,
    service: ConversationAPIService,
    conversation: APIConversation?,
    messages: List<APIDirectMessage>,
    isLoadingMore: Boolean,
    onMessagesChange: (List<APIDirectMessage>) -> Unit,
    onHasMoreChange: (Boolean) -> Unit,
    onLoadingMoreChange: (Boolean) -> Unit,
) {
    val conv = conversation ?: return
    val convId = conv.id
    // The list is newest-first, so the last item is the oldest and is used as the cursor; an
    // empty list loads nothing.
    val oldest = messages.lastOrNull()?.id ?: return
    // While a load runs the spinner stands in place of the button, so a second call returns here.
    if (isLoadingMore) return
    onLoadingMoreChange(true)
    scope.launch {
        // On failure the list and hasMore stay unchanged, and the flag below is still cleared.
        runCatching {
            val response = service.fetchMessages(convId, before = oldest)
            val responseData = response.data ?: emptyList()
            val existing = messages
            // Drops messages already loaded so pages that overlap don't add duplicates.
            val newOnes = responseData.filter { m -> existing.none { it.id == m.id } }
            onMessagesChange(existing + newOnes) // append older to the end of newest-first list
            // Without a server flag, a non-empty page is taken to mean more may exist.
            onHasMoreChange(response.hasMore ?: responseData.isNotEmpty())
        }
        onLoadingMoreChange(false)
    }
}

/**
 * Fetch the newest page and put it on top, keeping loaded messages the page doesn't contain, then
 * mark the conversation read and refresh the unread badges.
 */
private suspend fun refreshNewest(
    service: ConversationAPIService,
    messages: MutableState<List<APIDirectMessage>>,
    hasMore: MutableState<Boolean>,
    conversationId: String,
) {
    val response = service.fetchMessages(conversationId)
    val responseData = response.data ?: emptyList()
    // Server page first, then the loaded messages it doesn't contain
    val existing = messages.value
    // A page of [5,4,3] over loaded [4,3,2,1] gives [5,4,3,2,1], and messages 4 and 3 take the
    // server's copies.
    messages.value = responseData + existing.filter { m -> responseData.none { it.id == m.id } }
    // Update hasMore only when the list holds nothing beyond the newest page
    if (messages.value.size == responseData.size) {
        hasMore.value = response.hasMore ?: false
    }
    // A markAsRead failure is ignored so the badge still refreshes, but a fetch failure
    // propagates to the caller.
    runCatching { service.markAsRead(conversationId) }
    ServiceLocator.appState.triggerBadgeRefresh()
}

/**
 * Sends the typed text once, with the optional product reference; skipped while this
 * conversation has a pending send. The drafts track the untrimmed text and the server gets the
 * trimmed text.
 */
private fun inputSubmit(
    pendingSend: String?,
    scope: CoroutineScope,
    conversation: APIConversation?,
    messageText: String,
    drafts: ChatDrafts,
    currentUserId: String?,
    context: Context,
    conversationService: ConversationAPIService,
    productId: String?,
    onIsSending: (Boolean) -> Unit,
    onMessages: (List<APIDirectMessage>) -> Unit,
    onMessageText: (String) -> Unit,
    onError: (String?) -> Unit,
) {
    val conv = conversation ?: return
    val typed = messageText
    val content = typed.trim()
    // Text made only of whitespace trims to empty, so a tap on send then does nothing.
    if (content.isEmpty() || pendingSend != null) return
    // The session is taken at tap time, before the coroutine starts.
    val session = ServiceLocator.apiClient.bindSession()
    onIsSending(true)
    onError(null)
    scope.launch {
        // The drafts store may refuse the send; then nothing is sent.
        if (drafts.sendBegins(currentUserId, ChatKind.DIRECT, conv.id, typed)) {
            try {
                // NonCancellable keeps the request and the end of the send running even if this
                // screen's scope is cancelled mid-send, so the drafts store is not left with a
                // send that began and never ended.
                val sent = withContext(NonCancellable) {
                    SendMessageTask(conversationService, conv, content, productId, session, drafts, currentUserId, typed)(this)
                }
                // The list keeps the newest message first, so a fresh send goes to the front.
                onMessages(listOf(sent))
                // The draft now holds only text typed while the request was in flight, if any.
                onMessageText(drafts.inputAfterSend(currentUserId, ChatKind.DIRECT, conv.id, typed, typed))
            } catch (e: Exception) {
                onError(e.userFacingMessage(context.getString(R.string.msg_failed_to_send_message)))
            }
        }
        onIsSending(false)
    }
}
