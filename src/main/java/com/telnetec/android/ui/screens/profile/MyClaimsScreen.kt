/*
 * Lists the signed-in user's claims for one role at a time, split into open claims and a history.
 * MyClaimsScreen keeps the chosen role and a retry counter as effect keys. Each change to either
 * reloads both lists through claimService.fetchMyClaims. The body then picks an error view, a
 * spinner, an empty state or the sectioned list. ClaimsSectionHeader titles a section, and
 * ClaimRow draws one claim card from an APIClaim and the role.
 */
package com.telnetec.android.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIClaim
import com.telnetec.android.data.model.relativeShortText
import com.telnetec.android.data.remote.userFacingMessage
import com.telnetec.android.ui.components.ClaimStatusChip
import com.telnetec.android.ui.components.EmptyStateView
import com.telnetec.android.ui.components.ErrorView
import com.telnetec.android.ui.components.LoadingView
import com.telnetec.android.ui.theme.TelneTecBackground
import com.telnetec.android.ui.theme.TelneTecPrimary
import com.telnetec.android.ui.theme.TelneTecSurface
import java.util.concurrent.CancellationException

/** Role value of `GET /claims` for claims the user made. */
private const val ROLE_TAKER = "taker"

/** Role value of `GET /claims` for claims on the user's own giveaways. */
private const val ROLE_HOST = "host"

/**
 * The user's claims, as taker or as host: the open claims over the history. Tapping a claim opens
 * its product.
 */
@Composable
fun MyClaimsScreen(navController: NavController) {
    val claimService = ServiceLocator.claimService
    val context = LocalContext.current
    // Held as a state object because each row reads the role from it.
    val role = remember { mutableStateOf<String?>(ROLE_TAKER) }
    // null means loading, while an empty list means loaded with no open claims, which is why the
    // two are kept apart.
    var open by remember { mutableStateOf<List<APIClaim>?>(null) }
    // Not cleared when a reload starts; the spinner hides it because open stays null until the new
    // answer arrives.
    var history by remember { mutableStateOf<List<APIClaim>>(emptyList()) }
    // Set only by a failed load, and cleared at the start of the next one.
    var loadError by remember { mutableStateOf<String?>(null) }
    // Exists only to rerun the load: incrementing it changes the effect key even when the role is
    // unchanged.
    var retryCount by remember { mutableIntStateOf(0) }

    // A role switch or a retry reloads both sections; open stays null (the spinner) until both
    // calls have answered.
    LaunchedEffect(role.value, retryCount) {
        // A null role loads nothing and leaves the previous state in place.
        val current = role.value ?: return@LaunchedEffect
        // Both are reset before the requests, so a retry after an error shows the spinner instead
        // of the old error.
        open = null
        loadError = null
        // The two requests run one after the other. If either throws, neither list is updated and
        // the error view is shown.
        runCatching {
            val openClaims = claimService.fetchMyClaims(current, openOnly = true)
            // The full list also holds the open claims, which are already shown above.
            openClaims to claimService.fetchMyClaims(current).filterNot { it.isOpen }
        }
            .onSuccess { (openClaims, past) ->
                history = past
                // The two assignments have no suspension between them, so the first frame after
                // loading already has both sections. open goes last because its non-null value
                // ends the spinner.
                open = openClaims
            }
            .onFailure { if (it !is CancellationException) loadError = it.userFacingMessage(context.getString(R.string.my_claims_error)) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TelneTecBackground),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = { navController.popBackStack() },
                content = ComposableSingletonsMyClaimsScreen.backIcon,
            )
            Text(
                text = stringResource(R.string.my_claims_title),
                style = MaterialTheme.typography.titleLarge,
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )
        }

        Row(
            modifier = Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Tapping the chip that is already selected writes an equal value, which
            // mutableStateOf does not count as a change, so no reload starts.
            listOf(ROLE_TAKER to R.string.my_claims_role_taker, ROLE_HOST to R.string.my_claims_role_host)
                .forEach { (value, label) ->
                    FilterChip(
                        selected = role.value == value,
                        onClick = { role.value = value },
                        label = { Text(stringResource(label)) },
                        colors = FilterChipDefaults.filterChipColors(
                            labelColor = Color.White.copy(alpha = 0.7f),
                            selectedContainerColor = TelneTecPrimary.copy(alpha = 0.2f),
                            selectedLabelColor = TelneTecPrimary,
                        ),
                    )
                }
        }

        // Copied to a local because a delegated var cannot be smart cast; after the null check
        // below, openClaims is a plain list.
        val openClaims = open
        // Cases are checked in order, and an error wins over loading. The empty state needs both
        // sections empty: open [] with history [] shows it, while open [] with one past claim
        // shows only the history.
        when {
            // The retry keeps the current role and only bumps the counter that keys the effect.
            loadError != null -> ErrorView(message = loadError!!, onRetry = { retryCount++ })
            openClaims == null -> LoadingView()
            openClaims.isEmpty() && history.isEmpty() -> EmptyStateView(
                icon = Icons.Default.Inventory2,
                title = stringResource(R.string.my_claims_empty),
            )
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A section without claims is left out with its header. Open and history never
                // share a claim, so ids are unique keys across both.
                if (openClaims.isNotEmpty()) {
                    item(content = ComposableSingletonsMyClaimsScreen.openClaimsHeader)
                    items(openClaims, key = { it.id }) { claim ->
                        ClaimItemContent(claim, navController, role)
                    }
                }
                if (history.isNotEmpty()) {
                    item(content = ComposableSingletonsMyClaimsScreen.claimsHistoryHeader)
                    items(history, key = { it.id }) { claim ->
                        ClaimItemContent(claim, navController, role)
                    }
                }
            }
        }
    }
}

/** Title of a section of the claims list. */
@Composable
fun ClaimsSectionHeader(title: String) {
    Text(
        text = title,
        style = MaterialTheme.typography.titleSmall,
        color = Color.White.copy(alpha = 0.6f),
        fontWeight = FontWeight.Bold,
    )
}

/**
 * One claim: the product with the claim's status, the other side (the host for a taker, the
 * claimant for a host), quantity and place, and when the claim was made.
 */
@Composable
fun ClaimRow(claim: APIClaim, role: String?, onClick: () -> Unit) {
    // The card is clipped before its background and click, so both the fill and the touch ripple
    // follow the rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(TelneTecSurface)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Takes the width left beside the status chip. A long title is cut to one line and a
            // missing one is left blank, while the chip keeps its size.
            Text(
                text = claim.productTitle.orEmpty(),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            ClaimStatusChip(claim.status)
        }
        // Any role other than ROLE_HOST, including null, shows the host's username with an @ in
        // front.
        val otherSide = if (role == ROLE_HOST) claim.claimantDisplayName else claim.hostUsername?.let { "@$it" }
        // Null parts are dropped before joining. For example, otherSide "@ana", quantity 3 and no
        // location give "@ana · <label> 3", with the label read from claim_quantity_value.
        val details = listOfNotNull(
            otherSide,
            "${stringResource(R.string.claim_quantity_value)} ${claim.quantity}",
            claim.locationName,
        ).joinToString(" · ")
        Text(
            text = details,
            style = MaterialTheme.typography.bodySmall,
            color = Color.White.copy(alpha = 0.6f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // No time line is drawn when the claim has no creation time.
        claim.createdAt?.let {
            Text(
                text = relativeShortText(it),
                style = MaterialTheme.typography.labelSmall,
                color = Color.White.copy(alpha = 0.5f),
            )
        }
    }
}
