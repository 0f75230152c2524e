package com.telnetec.android.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.telnetec.android.data.model.GroupMembership

// Row content for each pending invitation.
internal class InvitationItemContent(
    private val items: List<Any?>,
    private val canModerate: Boolean,
    private val processingIds: MutableState<Set<String>>,
    private val invitationToCancel: MutableState<GroupMembership?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Change state for scope and index is asked of the composer only where the caller left it
        // unset.
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skips and keeps the previous output unless an input changed or skipping is not allowed.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Throws ClassCastException if items holds anything other than GroupMembership.
            val invitation = items[index] as GroupMembership
            composer.startReplaceGroup(836779281)
            sourceInformation(composer, "C*341@16893L1033,339@16786L1170:ManageMembersScreen.kt#sxchbd")
            // Invitation rows have a null onClick. Their buttons only get the moderation flag,
            // processing ids and the cancel target.
            MemberRow(invitation, null, rememberComposableLambda(-909462189, true,
                    InvitationRowLambda(
                        invitation, canModerate, processingIds, invitationToCancel
                    ),
                    composer, 54) as Function2<Composer, Int, Unit>, composer, 384, 2)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
