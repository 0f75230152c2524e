/*
 * Shows one group's chat: a header with the group title, a message list drawn bottom-up with the
 * newest first, and either an input bar or a banner saying why sending is closed. A loop started
 * on first composition fetches the group until one fetch succeeds. The same loop merges the newest
 * page of messages every four seconds through refreshNewest, and a button at the top of the list
 * pages in older messages. The message list, the hasMore flag and the error text live in
 * MutableState holders, so refreshNewest and blockUserAndRefresh can write them from outside the
 * composable. Sending goes through the shared chat drafts, which record a pending send per user,
 * chat kind and group, and decide what the input shows once that send ends. Delete, report and
 * block each open a dialog, driven by a nullable state field that a message row sets.
 */
package com.telnetec.android.ui.screens.community

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.ChatKind
import com.telnetec.android.data.Session
import com.telnetec.android.data.model.APIGroup
import com.telnetec.android.data.model.APIGroupMessage
import com.telnetec.android.data.model.MemberStatus
import com.telnetec.android.data.model.ReportContentType
import com.telnetec.android.data.remote.GroupAPIService
import com.telnetec.android.ui.components.LoadingView
import com.telnetec.android.ui.screens.messaging.CircleIconButton
import com.telnetec.android.ui.screens.messaging.ConfirmDialog
import com.telnetec.android.ui.screens.messaging.MessageInputBar
import com.telnetec.android.ui.screens.messaging.ReportDialog
import com.telnetec.android.ui.theme.TelneTecBackground
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Maps a membership role string to a MemberStatus. "owner" and "admin" both become ADMIN. Null or
 * any unlisted role gives null, which the screen treats as not allowed to post.
 */
fun membershipRoleToStatus(role: String?): MemberStatus? {
    return when (role) {
        "owner", "admin" -> MemberStatus.ADMIN
        "moderator" -> MemberStatus.MODERATOR
        "active" -> MemberStatus.ACTIVE
        "invited" -> MemberStatus.INVITED
        "pending" -> MemberStatus.PENDING
        null -> null
        else -> null
    }
}

/** Puts the newest page in front and keeps older messages that are not in it. */
internal suspend fun refreshNewest(
    service: GroupAPIService,
    groupId: String,
    messagesState: MutableState<List<APIGroupMessage>>,
    hasMoreState: MutableState<Boolean>,
) {
    // Delegating to the passed holders makes the reads and writes below go straight to the
    // caller's state, so the screen recomposes on them.
    var messages by messagesState
    var hasMore by hasMoreState
    val fetched = service.fetchGroupMessages(groupId)
    // The fetched page goes first, and older entries keep their order after it, minus any whose id
    // the page already holds. Example: holding ids 5,4,3 and fetching 6,5 gives 6,5,4,3.
    messages = fetched + messages.filter { old -> fetched.none { it.id == old.id } }
    // hasMore is decided only when nothing older survived the merge, as on the first load:
    // fetching 50 or more sets it true, fetching 30 sets it false. When older messages remain, as
    // in the example above, the flag keeps the value set by earlier loads.
    if (messages.size == fetched.size) hasMore = fetched.size >= 50
}

@Composable
fun GroupChatScreen(navController: NavController, groupId: String) {
    val context = LocalContext.current
    val service = ServiceLocator.groupService
    val currentUserId = Session.currentUserId

    // Stays null until a fetch succeeds; the title, the placeholder and the send gate all read it.
    var group by remember { mutableStateOf<APIGroup?>(null) }
    // Held as state objects too, for the helpers that refresh the page outside this function.
    val messagesState = remember { mutableStateOf<List<APIGroupMessage>>(emptyList()) }
    var messages by messagesState
    var isLoading by remember { mutableStateOf(true) }
    var isLoadingMore by remember { mutableStateOf(false) }
    val hasMoreState = remember { mutableStateOf(false) }
    var hasMore by hasMoreState
    val chatDrafts = ServiceLocator.chatDrafts
    // The input starts with the draft saved for this user and group, so typed text survives
    // leaving the screen.
    var messageText by remember { mutableStateOf(chatDrafts.load(currentUserId, ChatKind.GROUP, groupId)) }
    var isSending by remember { mutableStateOf(false) }
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    // Collecting the shared pending-send map recomposes the screen whenever a pending send starts
    // or ends.
    val pendingSends by chatDrafts.pendingSends.collectAsState()
    // Non-null while the drafts hold an unfinished send for this chat; it blocks new sends and
    // shows the input bar as sending.
    val pendingText = chatDrafts.pendingSend(pendingSends, currentUserId, ChatKind.GROUP, groupId)

    var messageToDelete by remember { mutableStateOf<APIGroupMessage?>(null) }
    var messageToReport by remember { mutableStateOf<APIGroupMessage?>(null) }
    var userToBlock by remember { mutableStateOf<String?>(null) }

    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // When the pending send of this chat finishes, the drafts decide what the input shows next.
    val lastSeenPending = remember { arrayOfNulls<String>(1) }
    LaunchedEffect(pendingText) {
        val previous = lastSeenPending[0]
        lastSeenPending[0] = pendingText
        // Only a change from a pending text to null means a send just finished. The first run,
        // where previous is null, does nothing.
        if (pendingText == null && previous != null) {
            messageText = chatDrafts.inputAfterSend(
                currentUserId, ChatKind.GROUP, groupId, previous, messageText
            )
        }
    }

    // Local shorthand that binds the top-level refreshNewest to this screen's service, group and
    // state holders.
    suspend fun refreshNewest() = refreshNewest(service, groupId, messagesState, hasMoreState)

    fun sendMessage() {
        // The untrimmed text is kept to compare against the field and to hand to the drafts, while
        // the trimmed copy is what gets posted. Input made only of spaces is dropped.
        val typed = messageText
        val content = typed.trim()
        if (content.isEmpty()) return
        // One send at a time, whether it was started here or is still recorded as pending in the
        // drafts.
        if (isSending || pendingText != null) return

        // Taken synchronously before the coroutine starts, then handed to the send.
        val session = ServiceLocator.apiClient.bindSession()
        isSending = true
        errorMessage = null
        scope.launch {
            // When the drafts refuse to begin the send, nothing is posted and the send button is
            // enabled again.
            if (!chatDrafts.sendBegins(currentUserId, ChatKind.GROUP, groupId, typed)) {
                isSending = false
                return@launch
            }
            try {
                // The send completes even if the screen leaves composition. Inside NonCancellable,
                // sendEnds runs whether the post succeeds, fails or the screen is gone; without it
                // the pending entry would stay set and block sending.
                val posted = withContext(NonCancellable) {
                    // The result is the posted message. Any exception thrown here skips the list
                    // update and lands in the catch below.
                    sendGroupMessageAndRecord(service, groupId, content, session, chatDrafts, currentUserId, typed)
                }
                // Prepending keeps the list newest-first and changes the first id, which makes the
                // scroll effect jump to the bottom.
                messages = listOf(posted) + messages
                // Only clear if the field still holds what was sent.
                if (messageText == typed) messageText = ""
            } catch (e: Exception) {
                // Only failures thrown as Exception are caught here. The text stays until the next
                // send attempt clears it.
                errorMessage = context.getString(R.string.community_failed_send_message)
            }
            // Reached after both success and a caught failure, so the send button comes back
            // either way.
            isSending = false
        }
    }

    // Load the group, then poll for new messages every few seconds.
    LaunchedEffect(Unit) {
        // Runs for as long as the screen stays composed; the delay is where leaving composition
        // cancels the loop.
        while (true) {
            try {
                // A failed group fetch leaves group null until a later poll fetches it. Until then
                // neither the input nor the "cannot send" banner is shown.
                if (group == null) group = service.fetchGroup(groupId)
            } catch (_: Throwable) { }
            try {
                // Merges the newest page on each pass, so messages from others appear within about
                // four seconds.
                refreshNewest()
            } catch (_: Throwable) {
                // A failed poll stays silent once messages are showing; the error text appears
                // only when there is nothing to show.
                if (messages.isEmpty()) {
                    errorMessage = context.getString(R.string.community_failed_load_messages)
                }
            }
            // Cleared after the first pass even if both fetches failed, so the spinner gives way
            // to the empty state and any error.
            isLoading = false
            delay(4_000)
        }
    }

    // Scroll to bottom (newest = index 0 in reverseLayout) on new messages
    androidx.compose.runtime.LaunchedEffect(messages.firstOrNull()?.id) {
        // Keyed on the newest id. Prepending a new message therefore scrolls, while appending an
        // older page leaves that id unchanged and keeps the position.
        if (messages.isNotEmpty()) {
            // With reverseLayout, index 0 is drawn at the bottom, so this shows the newest
            // message.
            listState.animateScrollToItem(0)
        }
    }

    // Only members allowed to post see the message input.
    val currentGroup = group
    // A missing role, or one the mapping does not know, yields a null status, which keeps the
    // input hidden.
    val status = currentGroup?.membershipRole?.let { membershipRoleToStatus(it) }
    // Posting needs a loaded group, a known status, and a true result from the group's
    // canSendMessages for that status.
    val canSendMessages = currentGroup != null && status != null && currentGroup.canSendMessages(status)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TelneTecBackground)
    ) {
        // Header
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircleIconButton(
                icon = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.back),
                onClick = { navController.popBackStack() },
            )
            // Falls back to a generic title until the group loads.
            Text(
                text = group?.let { groupDisplayTitle(it.title, it.slug) } ?: stringResource(R.string.community_group_chat),
                modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = androidx.compose.ui.graphics.Color.White,
                maxLines = 1,
            )
        }

        // Messages
        Box(modifier = Modifier.weight(1f)) {
            // The full-screen spinner covers only the first load; later polls that still find no
            // messages show the empty state instead.
            if (isLoading && messages.isEmpty()) {
                LoadingView()
            } else if (messages.isEmpty()) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        Icons.Outlined.ChatBubbleOutline,
                        contentDescription = null,
                        modifier = Modifier.size(44.dp),
                        tint = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.4f),
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        stringResource(R.string.community_no_messages_yet),
                        style = MaterialTheme.typography.bodyMedium,
                        color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.6f),
                    )
                }
            } else {
                // Messages are held newest-first, so reverseLayout draws them bottom-up with the
                // newest at the bottom.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    reverseLayout = true,
                    verticalArrangement = Arrangement.Bottom,
                    contentPadding = PaddingValues(vertical = 8.dp),
                ) {
                    // Keys are message ids, and LazyColumn requires distinct keys. Both the poll
                    // merge and the load-more merge skip ids already in the list.
                    items(messages, key = { it.id }) { message ->
                        GroupMessageItem(
                            message = message,
                            currentUserId = currentUserId,
                            onDelete = { messageToDelete = it },
                            onReport = { messageToReport = it },
                            onBlock = { userToBlock = it },
                        )
                    }

                    // Load more (at top since list is reversed)
                    if (hasMore) {
                        // As the last item of a reversed list, this row sits above the oldest
                        // message.
                        item {
                            Box(
                                modifier = Modifier.fillMaxWidth().padding(12.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                if (isLoadingMore) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(22.dp),
                                        color = com.telnetec.android.ui.theme.TelneTecPrimary,
                                        strokeWidth = 2.dp,
                                    )
                                } else {
                                    // The list is newest-first, so its last entry is the oldest
                                    // message and serves as the paging cursor. Nothing happens
                                    // when the list is empty.
                                    TextButton(
                                        onClick = {
                                            val oldest = messages.lastOrNull()?.id ?: return@TextButton
                                            if (isLoadingMore) return@TextButton
                                            isLoadingMore = true
                                            scope.launch {
                                                try {
                                                    // Asks for messages before the oldest one held. The
                                                    // new page is appended after the current ones,
                                                    // skipping ids already present.
                                                    val older = service.fetchGroupMessages(groupId, before = oldest)
                                                    messages = messages + older.filter { m -> messages.none { it.id == m.id } }
                                                    // A page of 50 or more keeps the button; a shorter
                                                    // page hides it. A failed fetch changes nothing, and
                                                    // the button returns.
                                                    hasMore = older.size >= 50
                                                } catch (_: Throwable) { }
                                                // Runs after success or after a swallowed failure,
                                                // so the spinner never sticks.
                                                isLoadingMore = false
                                            }
                                        },
                                    ) {
                                        Text(stringResource(R.string.community_load_earlier_messages))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Error
        errorMessage?.let { msg ->
            Text(
                msg,
                style = MaterialTheme.typography.labelSmall,
                color = com.telnetec.android.ui.theme.TelneTecError,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }

        // Member gate
        if (canSendMessages) {
            // Each keystroke is saved as the draft for this user and group. The bar shows as
            // sending while this screen's send, or any pending send of this chat, is in flight.
            MessageInputBar(
                text = messageText,
                onTextChange = {
                    messageText = it
                    chatDrafts.save(currentUserId, ChatKind.GROUP, groupId, it)
                },
                placeholder = stringResource(R.string.community_message_placeholder, group?.let { groupDisplayTitle(it.title, it.slug) } ?: ""),
                isSending = isSending || pendingText != null,
                onSend = { sendMessage() },
            )
        } else if (group != null) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.6f))
                    .padding(14.dp),
                contentAlignment = Alignment.Center,
            ) {
                // An explicit isChatEnabled of false gets the disabled text; any other reason
                // falls to the no-permission text.
                Text(
                    if (group?.isChatEnabled == false)
                        stringResource(R.string.community_chat_disabled)
                    else
                        stringResource(R.string.community_no_permission_send),
                    style = MaterialTheme.typography.labelMedium,
                    color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.6f),
                )
            }
        }
    }

    // Delete the chosen message, once confirmed
    messageToDelete?.let { msg ->
        ConfirmDialog(
            title = stringResource(R.string.community_delete_message),
            message = stringResource(R.string.community_delete_message_confirm),
            confirmLabel = stringResource(R.string.action_delete),
            onConfirm = {
                scope.launch {
                    // Deletes on the server, then reloads the newest page through the same merge
                    // the poll uses.
                    try {
                        service.deleteGroupMessage(groupId, msg.id)
                        refreshNewest()
                    } catch (_: Exception) {
                        // A failure of either the delete or the reload shows the delete error.
                        errorMessage = context.getString(R.string.community_failed_delete_message)
                    }
                }
            },
            onDismiss = { messageToDelete = null },
        )
    }

    // Report dialog
    messageToReport?.let { msg ->
        ReportDialog(
            contentType = ReportContentType.GROUP_MESSAGE,
            contentId = msg.id,
            contentOwnerId = msg.author,
            groupId = groupId,
            onDismiss = { messageToReport = null },
        )
    }

    // Block confirmation
    userToBlock?.let { userId ->
        ConfirmDialog(
            title = stringResource(R.string.community_block_user),
            message = stringResource(R.string.community_block_user_confirm),
            confirmLabel = stringResource(R.string.action_block),
            onConfirm = {
                scope.launch {
                    // The helper gets the state holders themselves, so it can rewrite the message
                    // list, hasMore and the error text directly.
                    blockUserAndRefresh(userId, context, service, groupId, messagesState, hasMoreState, errorMessageState)
                }
            },
            onDismiss = { userToBlock = null },
        )
    }
}
