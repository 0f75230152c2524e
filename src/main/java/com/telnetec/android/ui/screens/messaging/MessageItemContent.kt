/*
 * Renders one row of a lazy message list. It takes the message at index, decides whether the
 * current user sent it, and builds an optional product reference label. It then enables the
 * delete, report and block callbacks only where they apply. Everything goes to MessageBubble,
 * which receives null for each action that does not apply.
 */
package com.telnetec.android.ui.screens.messaging

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.telnetec.android.R
import com.telnetec.android.data.model.APIDirectMessage

@Composable
fun MessageItemContent(
    scope: LazyItemScope,
    index: Int,
    items: List<APIDirectMessage>,
    currentUserId: String?,
    isBlocked: Boolean,
    messageToDelete: (APIDirectMessage) -> Unit,
    messageToReport: (APIDirectMessage) -> Unit,
    showBlockConfirm: () -> Unit
) {
    val msg: APIDirectMessage = items[index]
    // A null currentUserId never equals a non-null sender, so those messages count as from someone
    // else.
    val isFromMe: Boolean = msg.sender == currentUserId

    // Product reference label: formatted with the creator when known, otherwise the bare title
    val productRef = msg.productRef
    var refText: String?
    if (productRef == null) {
        refText = null
    } else {
        val title: String = productRef.title ?: ""
        val creatorLabel: String? = productRef.creatorLabel
        val labelled: String?
        if (creatorLabel == null) {
            labelled = null
        } else {
            labelled = stringResource(R.string.msg_offer_reference, title, creatorLabel)
        }
        // With no creator label the bare title is used, e.g. title "Lamp" gives "Lamp"; a null
        // title gives "".
        refText = labelled ?: title
    }
    // Blank labels, such as the "" from a missing title, become null so no empty reference is
    // passed on.
    if (refText.isNullOrBlank()) {
        refText = null
    }

    val deleted: Boolean = msg.isDeleted
    val edited: Boolean = msg.isEdited

    val onDelete: (() -> Unit)?
    if (isFromMe && !msg.isDeleted) {
        // Delete is offered only for the user's own messages that are not already deleted; keying
        // remember on msg rebuilds the callback when the row's message changes.
        onDelete = remember(msg) { ConversationDetailDeleteMessageAction(msg, messageToDelete) }
    } else {
        onDelete = null
    }

    val onReport: (() -> Unit)?
    if (!isFromMe) {
        // Report is offered for every message from others, deleted or not.
        onReport = remember(msg) { ConversationDetailReportMessageAction(msg, messageToReport) }
    } else {
        onReport = null
    }

    val onBlock: (() -> Unit)?
    if (!isFromMe && !isBlocked) {
        onBlock = remember { ConversationDetailShowBlockConfirmAction(showBlockConfirm) }
    } else {
        onBlock = null
    }

    MessageBubble(
        text = msg.content,
        timestamp = msg.createdAt,
        isFromMe = isFromMe,
        isDeleted = deleted,
        isEdited = edited,
        productRef = refText,
        onDelete = onDelete,
        onReport = onReport,
        onBlock = onBlock
    )
}
