/*
 * Shared Compose helpers for showing claim state. A status maps to a localized label and a color,
 * and the chip combines the two into a tinted pill. rememberNowTicker supplies a time State that
 * recomposes its readers on each interval, for live countdowns. ReliabilityLine loads a user's
 * reliability through ServiceLocator's claim service and renders a dimmed line for each role,
 * taker or host, that has a record.
 */
package com.telnetec.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.ClaimStatus
import com.telnetec.android.data.model.UserReliability
import com.telnetec.android.ui.theme.TelneTecPrimary
import kotlinx.coroutines.delay

/**
 * Private palette for claim states; ACTIVE uses the app's primary color instead.
 */
private val ClaimAmber = Color(0xFFFFB300)
private val ClaimGreen = Color(0xFF34C759)
private val ClaimRed = Color(0xFFFF5252)
private val ClaimGray = Color(0xFF9E9E9E)

/** Localized label for a claim status; the "unknown" label when status is null. */
@Composable
fun claimStatusLabel(status: ClaimStatus?): String = when (status) {
    ClaimStatus.WAITING -> stringResource(R.string.claim_status_waiting)
    ClaimStatus.OFFERED -> stringResource(R.string.claim_status_offered)
    ClaimStatus.ACTIVE -> stringResource(R.string.claim_status_active)
    ClaimStatus.COMPLETED_PENDING -> stringResource(R.string.claim_status_completed_pending)
    ClaimStatus.EXPIRY_PENDING -> stringResource(R.string.claim_status_expiry_pending)
    ClaimStatus.COMPLETED -> stringResource(R.string.claim_status_completed)
    ClaimStatus.REVOKED -> stringResource(R.string.claim_status_revoked)
    ClaimStatus.NO_SHOW -> stringResource(R.string.claim_status_no_show)
    ClaimStatus.HOST_NO_SHOW -> stringResource(R.string.claim_status_host_no_show)
    ClaimStatus.OFFER_DECLINED -> stringResource(R.string.claim_status_offer_declined)
    ClaimStatus.OFFER_EXPIRED -> stringResource(R.string.claim_status_offer_expired)
    ClaimStatus.CANCELLED_BY_HOST -> stringResource(R.string.claim_status_cancelled_by_host)
    ClaimStatus.EXPIRED_UNFULFILLED -> stringResource(R.string.claim_status_expired_unfulfilled)
    ClaimStatus.DISPUTED -> stringResource(R.string.claim_status_disputed)
    null -> stringResource(R.string.claim_status_unknown)
}

/** Semantic color for a claim status; gray for anything not listed. */
fun claimStatusColor(status: ClaimStatus?): Color = when (status) {
    // Amber covers the offered state and the two pending states.
    ClaimStatus.OFFERED, ClaimStatus.COMPLETED_PENDING, ClaimStatus.EXPIRY_PENDING -> ClaimAmber
    ClaimStatus.ACTIVE -> TelneTecPrimary
    ClaimStatus.COMPLETED -> ClaimGreen
    // Red covers no-shows, host cancellation and disputes; WAITING, REVOKED, OFFER_DECLINED,
    // OFFER_EXPIRED, EXPIRED_UNFULFILLED and null all reach the gray else branch.
    ClaimStatus.NO_SHOW, ClaimStatus.HOST_NO_SHOW, ClaimStatus.CANCELLED_BY_HOST,
    ClaimStatus.DISPUTED -> ClaimRed
    else -> ClaimGray
}

/** Compact, color-coded status chip. */
@Composable
fun ClaimStatusChip(status: ClaimStatus?, modifier: Modifier = Modifier) {
    // One color drives both the text and the 15% alpha background, so the chip's tint always
    // matches its label.
    val color = claimStatusColor(status)
    Text(
        text = claimStatusLabel(status),
        color = color,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
        modifier = modifier
            .background(color.copy(alpha = 0.15f), RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp)
    )
}

/** A self-updating wall-clock tick (ms) for live countdowns. */
@Composable
fun rememberNowTicker(intervalMs: Long = 1_000): State<Long> {
    // Starting at the current time means the first read is correct before the first delay ends,
    // and remember keeps this one state across recompositions.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on intervalMs, so a new interval cancels this loop and starts another; the loop also
    // stops when the caller leaves composition.
    LaunchedEffect(intervalMs) {
        while (true) {
            delay(intervalMs)
            // Each tick reads the real clock, so a countdown's value stays correct even if ticks
            // arrive a little late.
            now.longValue = System.currentTimeMillis()
        }
    }
    return now
}

/**
 * Reliability summary line for a user — fetched once per userId, renders
 * nothing when they have no track record.
 */
@Composable
fun ReliabilityLine(userId: String, modifier: Modifier = Modifier) {
    // Keyed on userId, so a new user resets this to null and the previous user's figures are not
    // shown while the new fetch runs.
    val reliability = remember(userId) { mutableStateOf<UserReliability?>(null) }
    LaunchedEffect(userId) {
        // A failed fetch leaves the line hidden.
        runCatching {
            reliability.value = ServiceLocator.claimService.fetchUserReliability(userId)
        }
    }
    // Renders nothing until the fetch has stored a result.
    val r = reliability.value ?: return
    // A role with a total of zero counts as having no record; for example, taker total 0 and host
    // total 4 shows only the host line.
    val taker = r.taker?.takeIf { it.total > 0 }
    val host = r.host?.takeIf { it.total > 0 }
    if (taker == null && host == null) return
    Column(modifier) {
        if (taker != null) {
            // percent.toInt() truncates, so 87.9 is shown as 87.
            Text(
                text = stringResource(
                    R.string.reliability_taker_line,
                    taker.percent.toInt(),
                    taker.total
                ),
                color = Color.White.copy(alpha = 0.6f),
                style = MaterialTheme.typography.labelSmall
            )
        }
        if (host != null) {
            Text(
                text = stringResource(
                    R.string.reliability_host_line,
                    host.percent.toInt(),
                    host.total
                ),
                color = Color.White.copy(alpha = 0.6f),
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
