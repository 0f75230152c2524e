/*
 * Draws one item of a lazy list of host invites. It takes the invite at the given index and passes
 * it to InviteRow with callbacks that store that invite in editing, confirmRevoke or
 * confirmEndRole. Revoke is always offered. Edit and end role are offered only when isAdmin, and
 * are null otherwise. Each callback is remembered against the invite, so a new lambda is built
 * only when the invite changes, and the whole item is skipped when neither scope nor index
 * changed.
 */
package com.telnetec.android.ui.screens.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.telnetec.android.data.model.APIHostInvite

/**
 * Entries in items that are reached by index must be APIHostInvite, otherwise the cast in invoke
 * throws.
 */
private class InviteItemContent(
    private val items: List<Any>,
    private val isAdmin: Boolean,
    private val editing: MutableState<APIHostInvite?>,
    private val confirmRevoke: MutableState<APIHostInvite?>,
    private val confirmEndRole: MutableState<APIHostInvite?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "C178@8826L22:LazyDsl.kt#428nma")
        // The parameter is shadowed so that bits found below can be added to a local copy.
        var `$changed` = `$changed`
        val const2: Int = `$changed`
        // Mark the scope and index as changed unless the caller already knows their state.
        if (const2 and 6 == 0) {
            `$changed` = `$changed` or (if (`$composer`.changed(`$this$items`)) 4 else 2)
        }
        if (const2 and 0x30 == 0) {
            `$changed` = `$changed` or (if (`$composer`.changed(index)) 32 else 16)
        }
        // shouldExecute uses the collected bits to decide whether this item must run again; when
        // it returns false the else branch skips the item's group.
        if (`$composer`.shouldExecute(`$changed` and 0x93 != 146, `$changed` and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, `$changed`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // An entry of another type throws ClassCastException, and an index outside items
            // throws IndexOutOfBoundsException.
            val invite: APIHostInvite = items.get(index) as APIHostInvite
            `$composer`.startReplaceGroup(477144581)
            sourceInformation(`$composer`, "C*278@12919L26,275@12748L309:HostInvitesScreen.kt#x01eaf")
            val onEdit: Function0<Unit>?
            if (isAdmin) {
                `$composer`.startReplaceGroup(477237797)
                sourceInformation(`$composer`, "277@12851L20")
                sourceInformationMarkerStart(`$composer`, 1539415421, "CC(remember):HostInvitesScreen.kt#9igjgp")
                val `$changed$iv`: Boolean = `$composer`.changed(invite)
                var `it$iv`: Any? = `$composer`.rememberedValue()
                // The lambda is rebuilt when the invite changed or when nothing has been stored
                // yet, so it never captures an older invite.
                if (`$changed$iv` || `it$iv` === Composer.Empty) {
                    `it$iv` = { editing.value = invite }
                    `$composer`.updateRememberedValue(`it$iv`)
                }
                onEdit = `it$iv` as Function0<Unit>
                sourceInformationMarkerEnd(`$composer`)
                `$composer`.endReplaceGroup()
            } else {
                // This branch opens an empty group under a different key, so the admin and
                // non-admin layouts stay distinct when isAdmin changes.
                `$composer`.startReplaceGroup(477264084)
                `$composer`.endReplaceGroup()
                onEdit = null
            }
            // The revoke callback is not behind an isAdmin check, so every user gets one.
            sourceInformationMarkerStart(`$composer`, 1539417603, "CC(remember):HostInvitesScreen.kt#9igjgp")
            val `$changed$iv`: Boolean = `$composer`.changed(invite)
            var it: Any? = `$composer`.rememberedValue()
            if (`$changed$iv` || it === Composer.Empty) {
                it = { confirmRevoke.value = invite }
                `$composer`.updateRememberedValue(it)
            }
            val onRevoke: Function0<Unit> = it as Function0<Unit>
            sourceInformationMarkerEnd(`$composer`)
            val onEndRole: Function0<Unit>?
            if (isAdmin) {
                `$composer`.startReplaceGroup(477382846)
                sourceInformation(`$composer`, "279@12997L27")
                sourceInformationMarkerStart(`$composer`, 1539420100, "CC(remember):HostInvitesScreen.kt#9igjgp")
                val `$changed$iv$iv`: Boolean = `$composer`.changed(invite)
                var `it$iv`: Any? = `$composer`.rememberedValue()
                if (`$changed$iv$iv` || `it$iv` === Composer.Empty) {
                    `it$iv` = { confirmEndRole.value = invite }
                    `$composer`.updateRememberedValue(`it$iv`)
                }
                onEndRole = `it$iv` as Function0<Unit>
                sourceInformationMarkerEnd(`$composer`)
                `$composer`.endReplaceGroup()
            } else {
                `$composer`.startReplaceGroup(477415860)
                `$composer`.endReplaceGroup()
                onEndRole = null
            }
            // onEdit and onEndRole are null for users who are not admins.
            InviteRow(
                invite,
                onEdit,
                onRevoke,
                onEndRole,
                `$composer`,
                0,
            )
            // Closes the group opened right after the invite lookup; every start and end call must
            // stay paired on each branch.
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
