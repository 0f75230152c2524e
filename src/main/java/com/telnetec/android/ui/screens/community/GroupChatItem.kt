package com.telnetec.android.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.telnetec.android.data.model.APIGroupMessage
import com.telnetec.android.ui.screens.messaging.MessageBubble

/**
 * Shows one group message as a bubble. index must be a valid position in items.
 */
@Composable
fun GroupChatItem(
    scope: LazyItemScope,
    index: Int,
    items: List<APIGroupMessage>,
    currentUserId: String,
    messageToDelete: MutableState<APIGroupMessage?>,
    messageToReport: MutableState<APIGroupMessage?>,
    userToBlock: MutableState<String?>,
    ) {
    val message = items[index]
    val isFromMe = message.author == currentUserId
    // Delete appears only on the user's own undeleted bubbles. Each callback only stores its
    // target in the given state and is remembered per message.
    MessageBubble(
        message.content, message.createdAt,
        isFromMe, message.isDeleted, message.isEdited,
        true, message.displayName, message.avatar,
        onDelete = if (isFromMe && !message.isDeleted) remember(
            message
        ) {
            ({ messageToDelete.value = message })
        } else null,
        // Another author's bubble offers Report and Block.
        onReport = if (!isFromMe) remember(message) {
            ({ messageToReport.value = message })
        } else null,
        onBlock = if (!isFromMe) remember(message) {
            ({ userToBlock.value = message.author })
        } else null
        )
}
