package com.telnetec.android.ui.screens.messaging

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource

import com.telnetec.android.R
import com.telnetec.android.data.model.APIDirectMessage

/**
 * Row content for a lazy list of direct messages: each call renders items[index] as a
 * MessageBubble and decides which actions that bubble offers.
 */
class MessageItemContent(
    private val items: List<APIDirectMessage>,
    private val currentUserId: String,
    private val isBlocked: Boolean,
    private val messageToDelete: MutableState<APIDirectMessage?>,
    private val messageToReport: MutableState<APIDirectMessage?>,
    private val showBlockConfirm: MutableState<Boolean>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        // Record whether scope and index changed, unless the caller already did
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when dirty masked with 147 equals 146 (2 + 16 + 128), which
        // needs scope and index reported unchanged and bit 1 clear; anything else recomposes the
        // row.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // index must lie within items; an out-of-range index throws here.
            val msg: APIDirectMessage = items[index]
            composer.startReplaceGroup(-1147990178)
            sourceInformation(composer, "C*340@15650L1114:ConversationDetailScreen.kt#tlazes")
            val isFromMe: Boolean = msg.sender == currentUserId

            // Product reference label: formatted with the creator when known, otherwise the bare title
            val productRef = msg.productRef
            var refText: String?
            if (productRef == null) {
                // The empty group keeps both branches in matching groups, so the composer can tell
                // them apart across recompositions.
                composer.startReplaceGroup(-1147730834)
                composer.endReplaceGroup()
                refText = null
            } else {
                composer.startReplaceGroup(-1147730833)
                sourceInformation(composer, "")
                val title: String = productRef.title ?: ""
                val creatorLabel: String? = productRef.creatorLabel
                val labelled: String?
                if (creatorLabel == null) {
                    composer.startReplaceGroup(1210239819)
                    composer.endReplaceGroup()
                    labelled = null
                } else {
                    composer.startReplaceGroup(1210239820)
                    sourceInformation(composer, "*345@15951L55")
                    labelled = stringResource(R.string.msg_offer_reference, title, creatorLabel)
                    composer.endReplaceGroup()
                }
                // For example, title "Lamp" with no creator label gives "Lamp"; with a creator
                // label, the formatted reference string is used instead.
                refText = labelled ?: title
                composer.endReplaceGroup()
            }
            // A blank result, such as a missing title with no creator label, becomes null so no
            // reference reaches the bubble.
            if (refText.isNullOrBlank()) {
                refText = null
            }

            val deleted: Boolean = msg.isDeleted
            val edited: Boolean = msg.isEdited

            val onDelete: (() -> Unit)?
            if (isFromMe && !msg.isDeleted) {
                composer.startReplaceGroup(-1147246799)
                sourceInformation(composer, "351@16350L29")
                sourceInformationMarkerStart(
                    composer,
                    -1838122255,
                    "CC(remember):ConversationDetailScreen.kt#9igjgp"
                )
                // Keyed on msg, so a different message at this index gets a new action instead of
                // reusing the old one.
                val invalid: Boolean = composer.changed(msg)
                var remembered: Any? = composer.rememberedValue()
                if (invalid || remembered === Composer.Companion.Empty) {
                    remembered = ConfirmDeleteAction(msg, messageToDelete)
                    composer.updateRememberedValue(remembered)
                }
                @Suppress("UNCHECKED_CAST")
                onDelete = remembered as () -> Unit
                sourceInformationMarkerEnd(composer)
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(-1147151351)
                composer.endReplaceGroup()
                onDelete = null
            }

            val onReport: (() -> Unit)?
            if (!isFromMe) {
                composer.startReplaceGroup(-1147094031)
                sourceInformation(composer, "354@16504L29")
                sourceInformationMarkerStart(
                    composer,
                    -1838117327,
                    "CC(remember):ConversationDetailScreen.kt#9igjgp"
                )
                val invalid: Boolean = composer.changed(msg)
                var remembered: Any? = composer.rememberedValue()
                if (invalid || remembered === Composer.Companion.Empty) {
                    remembered = ReportAction(msg, messageToReport)
                    composer.updateRememberedValue(remembered)
                }
                @Suppress("UNCHECKED_CAST")
                onReport = remembered as () -> Unit
                sourceInformationMarkerEnd(composer)
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(-1146998583)
                composer.endReplaceGroup()
                onReport = null
            }

            val onBlock: (() -> Unit)?
            if (!isFromMe && !isBlocked) {
                composer.startReplaceGroup(-1146928429)
                sourceInformation(composer, "357@16671L27")
                sourceInformationMarkerStart(
                    composer,
                    -1838111985,
                    "CC(remember):ConversationDetailScreen.kt#9igjgp"
                )
                // Not keyed on msg, because the action uses only showBlockConfirm; it is created
                // the first time and reused for this row.
                var remembered: Any? = composer.rememberedValue()
                if (remembered === Composer.Companion.Empty) {
                    remembered = ShowBlockConfirmAction(showBlockConfirm)
                    composer.updateRememberedValue(remembered)
                }
                @Suppress("UNCHECKED_CAST")
                onBlock = remembered as () -> Unit
                sourceInformationMarkerEnd(composer)
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(-1146834903)
                composer.endReplaceGroup()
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
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
