package com.telnetec.android.ui.screens.messaging

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.navigation.NavController
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIAppMedia
import com.telnetec.android.data.model.APIConversation
import com.telnetec.android.data.model.APIDirectMessage
import com.telnetec.android.data.model.DirectMessageStatus
import com.telnetec.android.data.model.UserProfile
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun ConversationDetailScreen(
    navController: NavController,
    conversationId: String
) {
    val service = ServiceLocator.conversationService
    val auth = ServiceLocator.authService
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val clipboard = remember { context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager }
    val focusManager = LocalFocusManager.current
    val view = LocalView.current

    val conversation = remember { mutableStateOf<APIConversation?>(null) }
    val fetchedProfile = remember { mutableStateOf<UserProfile?>(null) }
    val messages = remember { mutableStateOf(listOf<APIDirectMessage>()) }
    val isInitialLoading = remember { mutableStateOf(true) }
    val isLoadingMore = remember { mutableStateOf(false) }
    val hasMore = remember { mutableStateOf(true) }
    val draftText = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val showScrollDown = remember { mutableStateOf(false) }
    val hasScrolledInitially = remember { mutableStateOf(false) }
    val newestCursor = remember { mutableStateOf<String?>(null) }
    var pollJob: Job? = null

    val selectedIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val isSending = remember { mutableStateOf(false) }
    val pendingAttachments = remember { mutableStateOf<List<ConversationUIMedia>>(emptyList()) }
    val replyMessage = remember { mutableStateOf<APIDirectMessage?>(null) }
    val pinnedIds = remember { mutableStateOf(setOf<String>()) }
    val pinnedMessage = remember { mutableStateOf<APIDirectMessage?>(null) }
    val selectionMode = remember { mutableStateOf(false) }
    val showMenu = remember { mutableStateOf(false) }
    val showSelectionDialog = remember { mutableStateOf(false) }
    val viewingImage = remember { mutableStateOf<APIAppMedia?>(null) }
    val viewingAttachments = remember { mutableStateOf<List<ConversationUIMedia>?>(null) }
    val viewingIndex = remember { mutableStateOf(0) }
    val videoPlayerUrl = remember { mutableStateOf<String?>(null) }
    val showReactionPicker = remember { mutableStateOf<APIDirectMessage?>(null) }
    val showEmojiPicker = remember { mutableStateOf(false) }
    val editText = remember { mutableStateOf("") }

    val listState = rememberLazyListState()

    val currentUserId = remember { ServiceLocator.authService.getCurrentUser()?.backendUserId }

    // A FAILED message with no sender id counts as the current user's own.
    val hasFailedMessages = messages.value.any { msg ->
        msg.status == DirectMessageStatus.FAILED &&
            (msg.senderUserId == null || msg.senderUserId == currentUserId)
    }

    val pinKey = "flizzpin_dm_$conversationId"

    fun buildUIMediaList(savedMedia: List<APIAppMedia>): List<ConversationUIMedia> {
        return savedMedia.map { saved ->
            ConversationUIMedia(
                id = UUID.randomUUID().toString(),
                fileName = null,
                thumbnailData = null,
                videoURL = null,
                fullSizeImageData = null,
                savedMedia = saved,
                isUploading = false,
                exceedsSizeLimit = false,
                sizeInMB = null,
                uploadWarning = null
            )
        }
    }

    fun loadNewest() {
        scope.launch {
            try {
                val response = service.fetchMessages(conversationId)
                val responseData = response.data ?: emptyList()
                messages.value = responseData // Newest-first: [0] is most recent
                val current = auth.getCurrentUser()?.backendUserId
                // Own messages that someone other than the current user has read no longer need a
                // local pin, so they are dropped from pinnedIds.
                val serverIds = responseData.mapNotNull { msg ->
                    val readByOther = msg.readBy?.any { it.userId != current } ?: false
                    if (msg.senderUserId == current && readByOther) msg.id else null
                }.toSet()
                pinnedIds.value = pinnedIds.value - serverIds

                // An empty page keeps the previous cursor.
                responseData.firstOrNull()?.id?.let { newestCursor.value = it }

                // Scrolls only on the first load, so later reloads don't move the user.
                if (!hasScrolledInitially.value) {
                    hasScrolledInitially.value = true
                    try {
                        listState.scrollToItem(0)
                    } catch (_: Exception) {
                        // empty list
                    }
                }

                isInitialLoading.value = false
                hasMore.value = response.hasMore ?: false
                service.markAsRead(conversationId)
                ServiceLocator.appState.triggerBadgeRefresh()
            } catch (e: Exception) {
                errorMessage.value = e.localizedMessage
                isInitialLoading.value = false
            }
        }
    }

    /** Fetch the newest page and put it on top, keeping loaded messages the page doesn't contain. */
    suspend fun refreshNewest() {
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

    fun loadEarlier() {
        val conv = conversation.value ?: return
        val convId = conv.id ?: return
        // The list is newest-first, so the last item is the oldest and is used as the cursor; an
        // empty list loads nothing.
        val oldest = messages.value.lastOrNull()?.id ?: return
        // The flag is set before launching, so a second call made before the fetch finishes
        // returns here.
        if (isLoadingMore.value) return
        isLoadingMore.value = true
        scope.launch {
            // On failure the list and hasMore stay unchanged, and the flag below is still cleared.
            runCatching {
                val response = service.fetchMessages(convId, cursor = oldest)
                val responseData = response.data ?: emptyList()
                val existing = messages.value
                // Drops messages already loaded so pages that overlap don't add duplicates.
                val newOnes = responseData.filter { m -> existing.none { it.id == m.id } }
                messages.value = existing + newOnes // append older to the end of newest-first list
                // Without a server flag, a non-empty page is taken to mean more may exist.
                hasMore.value = response.hasMore ?: responseData.isNotEmpty()
            }
            isLoadingMore.value = false
        }
    }

}
