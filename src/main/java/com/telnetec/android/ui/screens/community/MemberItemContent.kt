package com.telnetec.android.ui.screens.community

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavController
import com.telnetec.android.data.model.GroupMembership
import com.telnetec.android.data.remote.GroupAPIService
import kotlinx.coroutines.CoroutineScope

// Row content for each group member; rows other than the current user's open the member on click.
internal class MemberItemContent(
    private val items: List<Any?>,
    private val currentUserId: String?,
    private val navController: NavController,
    private val isAdmin: Boolean,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val groupService: GroupAPIService,
    private val groupId: String,
    private val processingIds: MutableState<Set<String>>,
    private val error: MutableState<String?>,
    private val refreshKey: MutableState<Int>,
    private val memberToRemove: MutableState<GroupMembership?>,
    private val memberToBan: MutableState<GroupMembership?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        var dirty = changed
        // If the caller left the scope's change state unset, ask the composer and record the
        // answer in dirty.
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        // Same for index. For example, changed = 0 with an unchanged scope and a new index gives
        // dirty = 2 or 32 = 34.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body runs only when an input changed or skipping is not allowed. Otherwise
        // skipToGroupEnd keeps the previous output.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Throws ClassCastException if items holds anything other than GroupMembership.
            val membership = items[index] as GroupMembership
            composer.startReplaceGroup(299431556)
            sourceInformation(composer, "C*248@11177L2615,243@10871L2951:ManageMembersScreen.kt#sxchbd")
            val onClick: (() -> Unit)?
            if (membership.userId != currentUserId) {
                composer.startReplaceGroup(299480473)
                sourceInformation(composer, "246@11047L41")
                sourceInformationMarkerStart(composer, 702398465, "CC(remember):ManageMembersScreen.kt#9igjgp")
                // The handler is rebuilt only when navController or membership changed. Otherwise
                // the same instance is reused across recompositions.
                val invalid = composer.changedInstance(navController) or composer.changed(membership)
                var remembered = composer.rememberedValue()
                if (invalid || remembered === Composer.Empty) {
                    remembered = NavigateToMemberLambda(navController, membership)
                    composer.updateRememberedValue(remembered)
                }
                onClick = remembered as () -> Unit
                sourceInformationMarkerEnd(composer)
                composer.endReplaceGroup()
            } else {
                // The empty group gives this branch a group of its own, just like the clickable
                // branch.
                composer.startReplaceGroup(299595141)
                composer.endReplaceGroup()
                onClick = null
            }

            // The action buttons are given the admin flag and the shared state holders: processing
            // ids, error, refresh key, and the remove and ban targets.
            val actions = rememberComposableLambda(863336907, true,
                    MemberRowActionsLambda(
                        membership, isAdmin, currentUserId, coroutineScope,
                        context, groupService, groupId, processingIds, error, refreshKey, memberToRemove,
                        memberToBan
                    ),
                    composer, 54) as Function2<Composer, Int, Unit>

            MemberRow(membership, onClick, actions, composer, 384, 0)

            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
