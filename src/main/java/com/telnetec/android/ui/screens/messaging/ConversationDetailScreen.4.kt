package com.telnetec.android.ui.screens.messaging

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.telnetec.android.data.ChatDrafts
import com.telnetec.android.data.ChatKind
import com.telnetec.android.data.model.APIConversation
import com.telnetec.android.data.model.APIDirectMessage
import com.telnetec.android.data.model.UserProfile
import com.telnetec.android.data.remote.ConversationAPIService
import com.telnetec.android.ui.theme.TelneTecPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Declared together with ConversationDetailScreen and used here:
//   private fun isLoadingEarlier(state: MutableState<Boolean>): Boolean
//   fun setPanelOpen(state: MutableState<Boolean>, open: Boolean)
//   private fun setRetryDialogOpen(state: MutableState<Boolean>, open: Boolean)
//   private fun setShowLeaveConfirm(state: MutableState<Boolean>, open: Boolean)
//   fun loadEarlier(scope: CoroutineScope, messages: MutableState<List<APIDirectMessage>>, cursor: MutableState<String?>, loading: MutableState<Boolean>, service: ConversationAPIService, hasMore: MutableState<Boolean>)
//   fun send(threadId: String, scope: CoroutineScope, loading: MutableState<Boolean>, messages: MutableState<List<APIDirectMessage>>, cursor: MutableState<String?>, hasMore: MutableState<Boolean>, drafts: ChatDrafts, peerId: String, context: Context, service: ConversationAPIService, text: String, replyTo: MutableState<APIDirectMessage?>)
//   suspend fun uploadAttachment, resendAttachment, leaveThread
@Composable
private fun LazyItemScope.EarlierMessagesItem(
    scope: CoroutineScope,
    service: ConversationAPIService,
    loadingEarlier: MutableState<Boolean>,
    messages: MutableState<List<APIDirectMessage>>,
    cursor: MutableState<String?>,
    hasMore: MutableState<Boolean>
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner replaces the button while earlier messages load, so a second tap cannot
        // start another load.
        if (isLoadingEarlier(loadingEarlier)) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = TelneTecPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            // The lambda is rebuilt only when scope or service changes. The other arguments are
            // captured as state holders, so loadEarlier reads their values at tap time, not when
            // this item was composed.
            val onClick = remember(scope, service) {
                { loadEarlier(scope, messages, cursor, loadingEarlier, service, hasMore) }
            }
            TextButton(onClick = onClick) { EarlierButtonLabel() }
        }
    }
}

private fun showRetryDialog(retryDialogOpen: MutableState<Boolean>) {
    setRetryDialogOpen(retryDialogOpen, true)
}

private fun onRetryDialogDismiss(retryDialogOpen: MutableState<Boolean>) {
    setRetryDialogOpen(retryDialogOpen, false)
}

private fun onDraftChanged(
    value: String,
    draft: MutableState<String>,
    drafts: ChatDrafts,
    threadId: String,
    peerId: String
) {
    // The in-memory draft is updated before it is saved, so the field shows the new text even
    // while it is being persisted.
    setDraft(draft, value)
    // Every change is saved under this thread, the DIRECT kind and the peer. An empty string is
    // saved like any other value.
    drafts.save(threadId, ChatKind.DIRECT, peerId, value)
}

private fun onSendClicked(
    threadId: String,
    scope: CoroutineScope,
    isSending: MutableState<Boolean>,
    messages: MutableState<List<APIDirectMessage>>,
    cursor: MutableState<String?>,
    hasMore: MutableState<Boolean>,
    drafts: ChatDrafts,
    peerId: String,
    context: Context,
    service: ConversationAPIService,
    text: String,
    replyingTo: MutableState<APIDirectMessage?>
) {
    // isSending is passed as send's loading flag and replyingTo as its replyTo. The argument order
    // must match send's parameters.
    send(threadId, scope, isSending, messages, cursor, hasMore, drafts, peerId, context, service, text, replyingTo)
}

private fun clearReplyTarget(replyingTo: MutableState<APIDirectMessage?>) {
    // Null clears the reply target, so the next send is not a reply.
    setReplyingTo(replyingTo, null)
}

private fun pickAttachment(
    threadId: String?,
    scope: CoroutineScope,
    context: Context,
    panelOpen: MutableState<Boolean>,
    isSending: MutableState<Boolean>
) {
    // With no thread id yet, nothing is uploaded and the call does nothing.
    val id = threadId ?: return
    // uploadAttachment is a suspend function, so it runs in the screen's scope rather than
    // blocking the click handler.
    scope.launch {
        uploadAttachment(id, context, panelOpen, isSending)
    }
}

private fun retryAttachment(
    threadId: String?,
    scope: CoroutineScope,
    context: Context,
    retryDialogOpen: MutableState<Boolean>,
    isSending: MutableState<Boolean>
) {
    // As with pickAttachment, a retry without a thread id does nothing.
    val id = threadId ?: return
    scope.launch {
        resendAttachment(id, context, retryDialogOpen, isSending)
    }
}

private fun onPanelDismiss(panelOpen: MutableState<Boolean>) {
    setPanelOpen(panelOpen, false)
}

// ── Actions ──────────────────────────────────────────────

private fun onLeaveClicked(
    conversation: MutableState<APIConversation?>,
    service: ConversationAPIService,
    scope: CoroutineScope,
    navController: NavController
) {
    // Leaving needs the loaded conversation's id. Before it loads, a tap does nothing.
    val id = conversation.value?.id ?: return
    scope.launch { leaveThread(navController, service, id) }
}

private fun onLeaveDialogDismiss(showLeaveConfirm: MutableState<Boolean>) {
    setShowLeaveConfirm(showLeaveConfirm, false)
}

// ── State helpers ────────────────────────────────────────

private fun setConversation(s: MutableState<APIConversation?>, v: APIConversation?) { s.value = v }
/**
 * Assigning the value recomposes every composable that reads this state.
 */
private fun setProfile(s: MutableState<UserProfile?>, v: UserProfile?) { s.value = v }
private fun setMessages(s: MutableState<List<APIDirectMessage>>, v: List<APIDirectMessage>) { s.value = v }
private fun setDraft(s: MutableState<String>, v: String) { s.value = v }
private fun setHeaderState(s: MutableState<String>, v: String) { s.value = v }
private fun setSelectedIds(s: MutableState<Set<String>>, v: Set<String>) { s.value = v }
private fun setReplyingTo(s: MutableState<APIDirectMessage?>, v: APIDirectMessage?) { s.value = v }
private fun setEditingMessage(s: MutableState<APIDirectMessage?>, v: APIDirectMessage?) { s.value = v }

// ── State readers ────────────────────────────────────────

private fun reactionsOf(s: State<Map<String, String>>): Map<String, String> = s.value
