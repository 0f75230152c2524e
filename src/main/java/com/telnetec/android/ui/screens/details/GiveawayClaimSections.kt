/*
 * Shows giveaway claims on a product detail for two roles: the taker at one location, and the host
 * across all claims. GiveawayClaimSection fetches one location's ClaimStatusData and shows either
 * a claim button with an optional quantity picker, or the user's own claim. HostClaimsSection
 * fetches every claim on the product and draws a HostClaimRow for each one. Both sections pick
 * their buttons from takerClaimActions or hostClaimActions. Every action goes through
 * runClaimAction, which sets a busy flag that disables the section's buttons, shows a toast on
 * failure, then bumps reloadKey so the fetch effect runs again. Revoke, cancel and no-show are
 * first stored as a PendingClaimAction and run only when their ConfirmDialog is confirmed.
 */
package com.telnetec.android.ui.screens.details

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.Session
import com.telnetec.android.data.model.APIClaim
import com.telnetec.android.data.model.APIProduct
import com.telnetec.android.data.model.ClaimStatus
import com.telnetec.android.data.model.ClaimStatusData
import com.telnetec.android.data.model.DateUtils
import com.telnetec.android.data.model.ProductLocation
import com.telnetec.android.data.remote.userFacingMessage
import com.telnetec.android.ui.components.ClaimStatusChip
import com.telnetec.android.ui.components.ReliabilityLine
import com.telnetec.android.ui.components.rememberNowTicker
import com.telnetec.android.ui.screens.messaging.ConfirmDialog
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecPrimary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Giveaway (free product) claims on the product detail: a taker's claim at one location, and the
// host's list of every claim on the product.

/** A claim action that asks first: its dialog texts and what runs on confirm. */
private class PendingClaimAction(
    val title: String,
    val message: String,
    val confirmLabel: String,
    val run: suspend () -> Unit,
)

/**
 * Whether a taker's new claim joins the waiting list rather than being taken at once: nothing is
 * left, or others are already waiting. A null [ClaimStatusData.available] means no stock limit.
 */
fun joinsWaitlist(status: ClaimStatusData): Boolean =
    status.available == 0 || status.queueLength > 0

/** Actions a taker may take on their own [claim], by its status. */
enum class TakerClaimAction { ACCEPT, DECLINE, CONFIRM, DENY, NO_SHOW, REVOKE }

/**
 * The list order is the button order in the FlowRow. Examples: WAITING or EXPIRY_PENDING gives
 * only REVOKE; ACTIVE gives NO_SHOW then REVOKE; any status not named here gives no buttons.
 */
fun takerClaimActions(claim: APIClaim, currentUserId: String?): List<TakerClaimAction> = when (claim.status) {
    ClaimStatus.WAITING, ClaimStatus.EXPIRY_PENDING -> listOf(TakerClaimAction.REVOKE)
    // An offer made when stock came free is accepted or declined before it expires.
    ClaimStatus.OFFERED -> listOf(TakerClaimAction.ACCEPT, TakerClaimAction.DECLINE)
    // An active claim lets the taker report a no-show or revoke; both of these go through a
    // confirm dialog in GiveawayClaimSection.
    ClaimStatus.ACTIVE -> listOf(TakerClaimAction.NO_SHOW, TakerClaimAction.REVOKE)
    // The side that marked the handover waits; the other side confirms or denies it.
    ClaimStatus.COMPLETED_PENDING ->
        if (claim.completedBy != null && claim.completedBy == currentUserId) emptyList()
        else listOf(TakerClaimAction.CONFIRM, TakerClaimAction.DENY)
    else -> emptyList()
}

/** Actions a host may take on a claim of their product, by its status. */
enum class HostClaimAction { APPROVE, DECLINE, COMPLETE, NO_SHOW, CANCEL, CONFIRM, DENY }

/**
 * Unlike the taker side, EXPIRY_PENDING falls in with ACTIVE and gets COMPLETE, NO_SHOW and
 * CANCEL. A WAITING claim can be approved or declined, and an OFFERED claim can only be declined.
 */
fun hostClaimActions(claim: APIClaim, currentUserId: String?): List<HostClaimAction> = when (claim.status) {
    ClaimStatus.WAITING -> listOf(HostClaimAction.APPROVE, HostClaimAction.DECLINE)
    ClaimStatus.OFFERED -> listOf(HostClaimAction.DECLINE)
    ClaimStatus.ACTIVE, ClaimStatus.EXPIRY_PENDING ->
        listOf(HostClaimAction.COMPLETE, HostClaimAction.NO_SHOW, HostClaimAction.CANCEL)
    // Same handover rule as the taker side. With completedBy "u1" the user "u1" gets no buttons
    // and "u2" gets CONFIRM and DENY; a null completedBy never matches, so both sides get CONFIRM
    // and DENY.
    ClaimStatus.COMPLETED_PENDING ->
        if (claim.completedBy != null && claim.completedBy == currentUserId) emptyList()
        else listOf(HostClaimAction.CONFIRM, HostClaimAction.DENY)
    else -> emptyList()
}

/**
 * Runs a claim [action] with [busy] set, a toast on failure, then [reload] either way so the
 * section shows the server's view of the claim.
 */
private fun runClaimAction(
    scope: CoroutineScope,
    context: Context,
    setBusy: (Boolean) -> Unit,
    reload: () -> Unit,
    action: suspend () -> Unit,
) {
    // busy is set before the launch, so the buttons turn disabled on the next recomposition, even
    // before the coroutine starts.
    setBusy(true)
    scope.launch {
        try {
            action()
        } catch (e: CancellationException) {
            // A cancelled scope, for example when the section leaves composition, ends the
            // coroutine here without a toast, without clearing busy and without a reload.
            throw e
        } catch (e: Exception) {
            // A failure only produces a toast, using the localized "action failed" text as the
            // fallback; the error goes no further.
            Toast.makeText(context, e.userFacingMessage(context.getString(R.string.claim_action_failed)), Toast.LENGTH_SHORT).show()
        }
        // This runs after a success and after a handled failure, so busy always clears and the
        // section refetches the server's state in both cases.
        setBusy(false)
        reload()
    }
}

/** "Time left: 2h 5m" until [deadline], ticking each second; nothing once it has passed. */
@Composable
private fun TimeLeftLine(deadline: String?) {
    // A null deadline draws nothing and never starts the ticker.
    if (deadline == null) return
    // now is read as state, so each new value it gets recomposes this line and recomputes the
    // remaining time.
    val now by rememberNowTicker()
    // If formatRemainingShort returns null, no line is drawn.
    DateUtils.formatRemainingShort(deadline, now)?.let {
        Text(
            "${stringResource(R.string.claim_time_left)}: $it",
            style = MaterialTheme.typography.labelMedium,
            color = Color.White.copy(alpha = 0.7f),
        )
    }
}

/** A label and its value on one line. */
@Composable
private fun ValueLine(label: String, value: String, valueColor: Color = Color.White) {
    // The weighted label takes all spare width, which pushes the value to the right end of the
    // row.
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, color = Color.White.copy(alpha = 0.6f))
        Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, color = valueColor)
    }
}

/**
 * A taker's view of a giveaway at one [location]: what is left, the queue, the pickup time, and
 * either a claim button or their open claim with what they can do with it. [showLocationName]
 * names the location when the product is offered at several.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun GiveawayClaimSection(product: APIProduct, location: ProductLocation, showLocationName: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Status and error are remembered per product and location, so switching either one starts
    // over from null (the spinner) instead of showing another location's data. reloadKey, busy,
    // quantity and pending are not keyed this way.
    var status by remember(product.id, location.id) { mutableStateOf<ClaimStatusData?>(null) }
    var loadError by remember(product.id, location.id) { mutableStateOf<String?>(null) }
    var reloadKey by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var quantity by remember { mutableIntStateOf(1) }
    var pending by remember { mutableStateOf<PendingClaimAction?>(null) }

    // The fetch reruns when the product, the location or reloadKey changes; runClaimAction bumps
    // reloadKey after every action.
    LaunchedEffect(product.id, location.id, reloadKey) {
        try {
            status = ServiceLocator.claimService.fetchClaimStatus(product.id, location.id)
            // The error is cleared only after a success. A failed reload leaves the previous
            // status in place, and its error text is shown only while status is still null.
            loadError = null
        } catch (e: Exception) {
            loadError = e.userFacingMessage(context.getString(R.string.giveaway_load_failed))
        }
    }
    // Binds runClaimAction to this section's scope, busy flag and reload, so each button passes
    // only its suspending call.
    val run: (suspend () -> Unit) -> Unit = { action ->
        runClaimAction(scope, context, { busy = it }, { reloadKey++ }, action)
    }

    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.CardGiftcard, null, Modifier.size(20.dp), tint = TelneTecPrimary)
            Column(Modifier.padding(start = 8.dp)) {
                Text(stringResource(R.string.giveaway_section_title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = Color.White)
                if (showLocationName) {
                    Text(location.name, style = MaterialTheme.typography.labelSmall, color = Color.White.copy(alpha = 0.6f))
                }
            }
        }
        val s = status
        // Before the first successful load the card shows the error text if there is one, or else
        // a spinner. The return@SectionCard stops the card's content there, so nothing below is
        // drawn.
        if (s == null) {
            loadError?.let { Text(it, color = TelneTecError, style = MaterialTheme.typography.bodySmall) }
                ?: CircularProgressIndicator(Modifier.size(20.dp), color = TelneTecPrimary, strokeWidth = 2.dp)
            return@SectionCard
        }

        // A null count means there is no stock limit, so only the label shows.
        when (val available = s.available) {
            // Examples: a null count shows the "available" label in primary colour; 0 shows "none
            // left" in the error colour; 3 shows the "available" label with 3.
            null -> ValueLine(stringResource(R.string.giveaway_availability_of), stringResource(R.string.giveaway_available), TelneTecPrimary)
            0 -> ValueLine(stringResource(R.string.giveaway_availability_of), stringResource(R.string.giveaway_none_left), TelneTecError)
            else -> ValueLine(stringResource(R.string.giveaway_available), available.toString(), TelneTecPrimary)
        }
        // A queue length of 0 shows nothing, 1 shows a one-person sentence, and 2 or more shows a
        // labelled count.
        if (s.queueLength == 1) {
            Text(stringResource(R.string.giveaway_queue_one), style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.7f))
        } else if (s.queueLength > 1) {
            ValueLine(stringResource(R.string.giveaway_queue_other), s.queueLength.toString())
        }
        // The pickup header appears when either end of the window is set, and each end gets its
        // own line only when it is present.
        if (product.pickupFrom != null || product.pickupUntil != null) {
            Text(stringResource(R.string.giveaway_pickup_window), style = MaterialTheme.typography.labelMedium, color = Color.White.copy(alpha = 0.6f))
            product.pickupFrom?.let { ValueLine(stringResource(R.string.giveaway_pickup_from), DateUtils.formatDateTime(it)) }
            product.pickupUntil?.let { ValueLine(stringResource(R.string.giveaway_pickup_until), DateUtils.formatDateTime(it)) }
        }

        val mine = s.myClaim
        if (mine == null) {
            // The quantity picker shows only when more than one unit may be claimed at once.
            val max = product.maxQuantityPerClaim ?: 1
            if (max > 1) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.giveaway_quantity), Modifier.weight(1f), color = Color.White.copy(alpha = 0.6f))
                    // Each button's enabled flag is the only bound on quantity: minus stops at 1
                    // and plus stops at max.
                    IconButton(onClick = { quantity-- }, enabled = quantity > 1) {
                        Icon(Icons.Filled.Remove, null, tint = Color.White)
                    }
                    Text(quantity.toString(), color = Color.White, fontWeight = FontWeight.Bold)
                    IconButton(onClick = { quantity++ }, enabled = quantity < max) {
                        Icon(Icons.Filled.Add, null, tint = Color.White)
                    }
                }
            }
            // Sends the picked quantity for this product and location. Like every other action, it
            // goes through run, so the button disables while the request is in flight.
            Button(
                onClick = { run { ServiceLocator.claimService.createClaim(product.id, location.id, quantity) } },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = TelneTecPrimary, contentColor = Color.Black),
            ) {
                // Examples: available 0 gives the waitlist label; available 5 with 2 people queued
                // also gives the waitlist label; no stock limit with an empty queue gives the
                // plain claim label.
                Text(
                    stringResource(if (joinsWaitlist(s)) R.string.giveaway_join_waitlist else R.string.giveaway_claim),
                    fontWeight = FontWeight.Bold,
                )
            }
        } else {
            HorizontalDivider(color = Color.White.copy(alpha = 0.1f))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.giveaway_my_claim), Modifier.weight(1f), fontWeight = FontWeight.SemiBold, color = Color.White)
                ClaimStatusChip(mine.status)
            }
            ValueLine(stringResource(R.string.claim_quantity_value), mine.quantity.toString())
            when (mine.status) {
                // A waiting claim without a queue position shows no position line.
                ClaimStatus.WAITING -> mine.queuePosition?.let {
                    ValueLine(stringResource(R.string.giveaway_queue_position), it.toString())
                }
                ClaimStatus.OFFERED -> {
                    Text(stringResource(R.string.claim_offered_message), style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.8f))
                    // A null offeredQuantity counts as a full offer. Example: 3 asked and 2
                    // offered shows the partial note; 3 asked with a null offer gives 3 < 3, which
                    // is false, so no note.
                    if ((mine.offeredQuantity ?: mine.quantity) < mine.quantity) {
                        Text(stringResource(R.string.claim_offer_partial), style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.8f))
                    }
                    TimeLeftLine(mine.offerExpiresAt)
                }
                ClaimStatus.ACTIVE -> TimeLeftLine(mine.holdExpiresAt)
                // The note appears only for the side that marked the handover; takerClaimActions
                // gives that side no buttons.
                ClaimStatus.COMPLETED_PENDING -> if (mine.completedBy == Session.currentUserId) {
                    Text(stringResource(R.string.claim_waiting_confirm_info), style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.8f))
                }
                ClaimStatus.EXPIRY_PENDING ->
                    Text(stringResource(R.string.claim_confirm_pending_info), style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.8f))
                else -> {}
            }
            // These strings are resolved here during composition, because stringResource cannot be
            // called inside the click lambdas that build the PendingClaimAction.
            val revokeTitle = stringResource(R.string.claim_revoke_title)
            // Revoking an ACTIVE claim uses a stronger warning text than revoking in any other
            // status.
            val revokeMessage = stringResource(
                if (mine.status == ClaimStatus.ACTIVE) R.string.claim_revoke_active_warning else R.string.claim_revoke_message,
            )
            val noShowTitle = stringResource(R.string.claim_no_show_title)
            val noShowMessage = stringResource(R.string.claim_no_show_message)
            val revokeLabel = stringResource(R.string.claim_action_revoke)
            // The current user id is read from Session on each composition to apply the handover
            // rule.
            val actions = takerClaimActions(mine, Session.currentUserId)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                actions.forEach { action ->
                    when (action) {
                        // Accept, decline, confirm and deny run at once through run, with no
                        // confirm dialog.
                        TakerClaimAction.ACCEPT -> ClaimButton(stringResource(R.string.claim_action_accept), busy, primary = true) {
                            run { ServiceLocator.claimService.approveOffer(mine.id) }
                        }
                        TakerClaimAction.DECLINE -> ClaimButton(stringResource(R.string.claim_action_decline), busy) {
                            run { ServiceLocator.claimService.declineOffer(mine.id) }
                        }
                        TakerClaimAction.CONFIRM -> ClaimButton(stringResource(R.string.claim_action_confirm), busy, primary = true) {
                            run { confirmClaimRequest(mine) }
                        }
                        TakerClaimAction.DENY -> ClaimButton(stringResource(R.string.claim_action_deny), busy) {
                            run { denyClaimRequest(mine) }
                        }
                        TakerClaimAction.NO_SHOW -> ClaimButton(stringResource(R.string.claim_action_no_show), busy) {
                            // No-show and revoke only store a PendingClaimAction; the no-show
                            // dialog reuses its title as the confirm label.
                            pending = PendingClaimAction(noShowTitle, noShowMessage, noShowTitle) { reportNoShowRequest(mine) }
                        }
                        TakerClaimAction.REVOKE -> ClaimButton(revokeLabel, busy) {
                            pending = PendingClaimAction(revokeTitle, revokeMessage, revokeLabel) { cancelClaimRequest(mine) }
                        }
                    }
                }
            }
        }
    }

    // Confirming clears pending before running the stored action through run, so the dialog closes
    // and the busy flag, toast and reload still apply.
    pending?.let { p ->
        ConfirmDialog(
            title = p.title,
            message = p.message,
            confirmLabel = p.confirmLabel,
            onConfirm = { pending = null; run(p.run) },
            onDismiss = { pending = null },
        )
    }
}

/**
 * The host's list of every claim on their giveaway, each with its claimant, reliability and the
 * actions its status allows.
 */
@Composable
fun HostClaimsSection(productId: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on productId, so another product starts over from the spinner instead of showing the
    // old list.
    var claims by remember(productId) { mutableStateOf<List<APIClaim>?>(null) }
    var loadError by remember(productId) { mutableStateOf<String?>(null) }
    var reloadKey by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var pending by remember { mutableStateOf<PendingClaimAction?>(null) }

    // Refetches the whole claim list after every action, through reloadKey.
    LaunchedEffect(productId, reloadKey) {
        try {
            claims = ServiceLocator.claimService.fetchProductClaims(productId)
            loadError = null
        } catch (e: Exception) {
            loadError = e.userFacingMessage(context.getString(R.string.giveaway_load_failed))
        }
    }
    // The same binding as in GiveawayClaimSection. Its single busy flag covers every row, so one
    // running action disables the buttons of all claims.
    val run: (suspend () -> Unit) -> Unit = { action ->
        runClaimAction(scope, context, { busy = it }, { reloadKey++ }, action)
    }

    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.CardGiftcard, null, Modifier.size(20.dp), tint = TelneTecPrimary)
            Text(
                stringResource(R.string.host_claims_title),
                Modifier.padding(start = 8.dp),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = Color.White,
            )
        }
        val list = claims
        when {
            // A null list shows the error text or the spinner, and an empty list gets its own
            // message.
            list == null -> loadError?.let { Text(it, color = TelneTecError, style = MaterialTheme.typography.bodySmall) }
                ?: CircularProgressIndicator(Modifier.size(20.dp), color = TelneTecPrimary, strokeWidth = 2.dp)
            list.isEmpty() -> Text(stringResource(R.string.host_claims_empty), style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.6f))
            else -> list.forEachIndexed { i, claim ->
                if (i > 0) HorizontalDivider(color = Color.White.copy(alpha = 0.1f))
                // The row passes its PendingClaimAction up through the callback, so the section
                // draws a single dialog for all rows.
                HostClaimRow(claim, busy, run) { pending = it }
            }
        }
    }

    pending?.let { p ->
        ConfirmDialog(
            title = p.title,
            message = p.message,
            confirmLabel = p.confirmLabel,
            onConfirm = { pending = null; run(p.run) },
            onDismiss = { pending = null },
        )
    }
}

/** One claim in the host's list. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun HostClaimRow(
    claim: APIClaim,
    busy: Boolean,
    run: (suspend () -> Unit) -> Unit,
    ask: (PendingClaimAction) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A missing claimant name falls back to a generic user label, giving for example
                // "<name> × 2".
                Text(
                    "${claim.claimantDisplayName ?: stringResource(R.string.detail_user_fallback)} × ${claim.quantity}",
                    fontWeight = FontWeight.SemiBold,
                    color = Color.White,
                )
                claim.locationName?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = Color.White.copy(alpha = 0.6f)) }
            }
            ClaimStatusChip(claim.status)
        }
        // The reliability line needs the claimant's user id and is skipped without it.
        claim.userId?.let { ReliabilityLine(it) }
        if (claim.status == ClaimStatus.COMPLETED_PENDING && claim.completedBy == Session.currentUserId) {
            Text(stringResource(R.string.claim_waiting_confirm_info), style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.8f))
        }
        val cancelTitle = stringResource(R.string.host_cancel_title)
        // Cancelling an ACTIVE claim uses a stronger warning text than cancelling in any other
        // status.
        val cancelMessage = stringResource(
            if (claim.status == ClaimStatus.ACTIVE) R.string.host_cancel_active_warning else R.string.host_cancel_message,
        )
        val noShowTitle = stringResource(R.string.host_no_show_title)
        val noShowMessage = stringResource(R.string.host_no_show_message)
        val noShowLabel = stringResource(R.string.host_action_confirm_no_show)
        val cancelLabel = stringResource(R.string.host_action_cancel)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            hostClaimActions(claim, Session.currentUserId).forEach { action ->
                when (action) {
                    HostClaimAction.APPROVE -> ClaimButton(stringResource(R.string.action_approve), busy, primary = true) {
                        // Host approval calls the same approveOffer as the taker's accept.
                        run { ServiceLocator.claimService.approveOffer(claim.id) }
                    }
                    HostClaimAction.DECLINE -> ClaimButton(stringResource(R.string.claim_action_decline), busy) {
                        // Host decline calls the same declineOffer as the taker's decline.
                        run { ServiceLocator.claimService.declineOffer(claim.id) }
                    }
                    HostClaimAction.COMPLETE -> ClaimButton(stringResource(R.string.host_action_complete), busy, primary = true) {
                        run { ServiceLocator.claimService.completeClaim(claim.id) }
                    }
                    HostClaimAction.NO_SHOW -> ClaimButton(noShowLabel, busy) {
                        // No-show and cancel go through the section's confirm dialog; cancel calls
                        // revokeClaim on the claim.
                        ask(PendingClaimAction(noShowTitle, noShowMessage, noShowLabel) { reportNoShowRequest(claim) })
                    }
                    HostClaimAction.CANCEL -> ClaimButton(cancelLabel, busy) {
                        ask(PendingClaimAction(cancelTitle, cancelMessage, cancelLabel) { ServiceLocator.claimService.revokeClaim(claim.id) })
                    }
                    HostClaimAction.CONFIRM -> ClaimButton(stringResource(R.string.claim_action_confirm), busy, primary = true) {
                        run { confirmClaimRequest(claim) }
                    }
                    HostClaimAction.DENY -> ClaimButton(stringResource(R.string.claim_action_deny), busy) {
                        run { denyClaimRequest(claim) }
                    }
                }
            }
        }
    }
}

/** A small claim action button: filled for the main action, outlined otherwise. */
@Composable
private fun ClaimButton(label: String, busy: Boolean, primary: Boolean = false, onClick: () -> Unit) {
    // The primary style is a filled button in the brand colour with black text, and the other
    // style is outlined with white text; both are disabled while busy.
    if (primary) {
        Button(
            onClick = onClick,
            enabled = !busy,
            colors = ButtonDefaults.buttonColors(containerColor = TelneTecPrimary, contentColor = Color.Black),
        ) { Text(label, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold) }
    } else {
        OutlinedButton(onClick = onClick, enabled = !busy) {
            Text(label, style = MaterialTheme.typography.labelMedium, color = Color.White)
        }
    }
}
