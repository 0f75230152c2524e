package com.telnetec.android.ui.screens.messaging

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.ChatDrafts
import com.telnetec.android.data.ChatKind
import com.telnetec.android.data.model.APIConversation
import com.telnetec.android.data.model.APIDirectMessage
import com.telnetec.android.data.model.APIDirectMessageCreateRequest
import com.telnetec.android.ui.navigation.openUser
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConversationDetailScreen(
    conversationId: String,
    navController: NavController,
    currentUserId: String,
    productId: String? = null, // optional product context attached to sent messages
    /** While set, sending is held back. */
    pendingText: String? = null,
) {
    val service = remember { ServiceLocator.conversationAPIService }
    // This is keyed on the monitor, so a new networkMonitor instance gets a new ChatDrafts.
    val drafts = remember(ServiceLocator.networkMonitor) { ChatDrafts(ServiceLocator.networkMonitor) }
    val context = LocalContext.current

    val coroutineScope = rememberCoroutineScope()
    var conversation by remember { mutableStateOf<APIConversation?>(null) }
    var messages by remember { mutableStateOf<List<APIDirectMessage>>(emptyList()) }
    var nextCursor by remember { mutableStateOf<String?>(null) }
    var hasMoreMessages by remember { mutableStateOf(false) }
    var messageText by remember { mutableStateOf("") }
    var isSending by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var isMenuOpen by remember { mutableStateOf(false) }
    var showCancelDialog by remember { mutableStateOf(false) }
    var showSecondDialog by remember { mutableStateOf(false) }
    var showThirdDialog by remember { mutableStateOf(false) }

    // Sends the typed text once; skipped while a send runs or pending text is set.
    fun send() {
        conversation?.let { conv ->
            val typed = messageText
            // The drafts store gets the raw text and the server gets the trimmed text. For
            // example, "  hi " is sent as "hi" but is recorded with sendBegins and sendEnded as "
            // hi ".
            val content = typed.trim()
            // Text made only of whitespace trims to empty, so a tap on send then does nothing and
            // leaves the field as it is.
            if (content.isNotEmpty() && !isSending && pendingText == null) {
                // The binding is taken at the tap, before the coroutine starts, so the request
                // carries the session bound at that moment and not whatever is bound when the
                // coroutine runs.
                val requestBinding = ServiceLocator.apiClient.bindSession()
                // The flag is set before launch, so a second tap in the same frame fails the
                // isSending check above.
                isSending = true
                errorMessage = null
                coroutineScope.launch {
                    // The drafts store may refuse the send; then nothing is sent.
                    val sendBegan = drafts.sendBegins(
                        currentUserId, ChatKind.DIRECT, conv.id, typed,
                    )
                    if (sendBegan) {
                        try {
                            // NonCancellable keeps the request and the sendEnded call running even
                            // if this screen's scope is cancelled mid-send, so the drafts store is
                            // not left with a send that began and never ended.
                            val message = withContext(NonCancellable) {
                                val sent = service.sendMessage(
                                    conversationId = conv.id,
                                    request = APIDirectMessageCreateRequest(
                                        content = content,
                                        attachments = emptyList(),
                                        productId = productId,
                                    ),
                                    binding = requestBinding,
                                )
                                drafts.sendEnded(currentUserId, ChatKind.DIRECT, conv.id, typed)
                                sent
                            }
                            // The list keeps the newest message first. Older pages are appended at
                            // the end, and a fresh send is put at the front.
                            messages = listOf(message) + messages
                            // Keep text typed while the request was in flight.
                            if (messageText == typed) {
                                messageText = ""
                            }
                        } catch (e: Exception) {
                            errorMessage =
                                context.getString(R.string.msg_failed_to_send_message)
                        }
                    }
                    // This is reached whether the drafts store refused the send, the send
                    // succeeded or an Exception was caught, so the button is enabled again in each
                    // case.
                    isSending = false
                }
            }
        }
    }

    val otherUserId = conversation?.otherUserId
    // While the conversation is null, blockerId is null and this is false, so the menu offers the
    // block item.
    val isBlockedByMe = conversation?.blockerId == currentUserId

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = conversation?.title.orEmpty(),
                        modifier = Modifier.clickable {
                            // Before the conversation loads, tapping the title does nothing.
                            otherUserId?.let { openUser(navController, it) }
                        },
                    )
                },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    IconButton(onClick = { isMenuOpen = true }) {
                        Icon(Icons.Filled.MoreVert, contentDescription = null)
                    }
                    DropdownMenu(
                        expanded = isMenuOpen,
                        onDismissRequest = { isMenuOpen = false },
                    ) {
                        if (isBlockedByMe) {
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.msg_unblock_user)) },
                                onClick = {
                                    isMenuOpen = false
                                    showSecondDialog = true
                                },
                            )
                        } else {
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.msg_block_user)) },
                                onClick = {
                                    isMenuOpen = false
                                    showCancelDialog = true
                                },
                            )
                        }
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.detail_report_user)) },
                            onClick = {
                                isMenuOpen = false
                                showThirdDialog = true
                            },
                        )
                    }
                },
            )
        },
        bottomBar = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = messageText,
                    onValueChange = { messageText = it },
                    modifier = Modifier.weight(1f),
                )
                // This only guards against a running send. send() also refuses empty text, a
                // missing conversation and a set pendingText.
                IconButton(onClick = { send() }, enabled = !isSending) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null)
                }
            }
        },
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(innerPadding),
        ) {
            // Keys must be unique. A message id that appears twice, such as a sent message that
            // also comes back in a loaded page, makes LazyColumn throw.
            items(messages, key = { it.id }) { message ->
                DirectMessageItemView(
                    message = message,
                    isCurrentUser = message.senderId == currentUserId,
                )
            }
            if (hasMoreMessages) {
                item {
                    TextButton(
                        onClick = {
                            val conv = conversation ?: return@TextButton
                            coroutineScope.launch {
                                // A failed page load is dropped without a message. The cursor
                                // stays unchanged, so the next tap asks for the same page again.
                                runCatching {
                                    service.getMessages(conv.id, before = nextCursor)
                                }.onSuccess { page ->
                                    messages = messages + page.messages
                                    nextCursor = page.nextCursor
                                    // A null cursor marks the oldest page, which hides the load
                                    // button.
                                    hasMoreMessages = page.nextCursor != null
                                }
                            }
                        },
                    ) {
                        Text(stringResource(R.string.msg_load_earlier_messages))
                    }
                }
            }
        }
    }
}
