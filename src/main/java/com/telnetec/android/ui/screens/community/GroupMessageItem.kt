package com.telnetec.android.ui.screens.community

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.telnetec.android.data.model.APIGroupMessage
import com.telnetec.android.ui.screens.messaging.MessageBubble

/**
 * Shows one group message as a bubble.
 */
@Composable
internal fun GroupMessageItem(
    message: APIGroupMessage,
    currentUserId: String?,
    onDelete: (APIGroupMessage) -> Unit,
    onReport: (APIGroupMessage) -> Unit,
    onBlock: (String) -> Unit,
    ) {
    val isFromMe = message.author == currentUserId
    // Delete appears only on the user's own undeleted bubbles. Each callback only hands its
    // target to the screen and is remembered per message.
    MessageBubble(
        message.content, message.createdAt,
        isFromMe, message.isDeleted, message.isEdited,
        true, message.displayName, message.avatar,
        onDelete = if (isFromMe && !message.isDeleted) remember(
            message
        ) {
            ({ onDelete(message) })
        } else null,
        // Another author's bubble offers Report and Block.
        onReport = if (!isFromMe) remember(message) {
            ({ onReport(message) })
        } else null,
        onBlock = if (!isFromMe) remember(message) {
            ({ onBlock(message.author) })
        } else null
        )
}
