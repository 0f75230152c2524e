/*
 * Shows the user's Honey Drops balance and transaction list, loaded once from
 * `authService.fetchHoneyDropHistory()` when the screen enters composition. The result lands in
 * three pieces of remembered state (`history`, `isLoading`, `loadFailed`), and the `when` block
 * turns them into one of three bodies under a fixed top bar: a spinner, an error message, or a
 * lazy list. That list has a `BalanceHeader` followed by either an empty-state line or one
 * `TransactionRow` per transaction. Each row gets its title from `actionLabel`, its optional note
 * from `HoneyDropRows.visibleNote`, and a sign and colour from whether the amount is negative.
 */
package com.telnetec.android.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.DateUtils
import com.telnetec.android.data.model.HoneyDropHistory
import com.telnetec.android.data.model.HoneyDropTransaction
import com.telnetec.android.data.model.relativeShortText
import com.telnetec.android.ui.theme.TelneTecBackground
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecSurface

/**
 * Honey Drops balance and the user's ledger of honey-drop transactions: a
 * current-balance header over the transaction list.
 */
@Composable
fun HoneyDropHistoryScreen(navController: NavController) {
    val authService = ServiceLocator.authService
    // Stays null until a fetch succeeds, and the `when` below keys on that. Because this state is
    // remembered, it is lost when the screen leaves composition, and the data is fetched again on
    // return.
    var history by remember { mutableStateOf<HoneyDropHistory?>(null) }
    // Starts true so the first frame shows the spinner rather than an empty body while the effect
    // is still starting.
    var isLoading by remember { mutableStateOf(true) }
    var loadFailed by remember { mutableStateOf(false) }

    // With the `Unit` key this runs once per entry into composition, not on every recomposition,
    // so the fetch is not repeated while the screen stays shown.
    LaunchedEffect(Unit) {
        isLoading = true
        loadFailed = false
        // A thrown failure only sets `loadFailed`. It leaves `history` untouched, which is null on
        // this first and only run.
        runCatching { authService.fetchHoneyDropHistory() }
            .onSuccess { history = it }
            .onFailure { loadFailed = true }
        // Cleared after either outcome, so the spinner branch cannot stay selected once the fetch
        // has finished.
        isLoading = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TelneTecBackground)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Pops this screen off the navigation back stack and returns to the previous
            // destination.
            IconButton(onClick = { navController.popBackStack() }) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.back),
                    tint = Color.White
                )
            }
            Text(
                text = stringResource(R.string.honeydrops),
                style = MaterialTheme.typography.titleLarge,
                color = Color.White,
                fontWeight = FontWeight.Bold
            )
        }

        when {
            // Branch order matters. Loading wins over the error flag, and each of the first two
            // branches also requires `history == null`. If no branch matches, only the top bar is
            // drawn.
            isLoading && history == null -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = HoneyDropsAmber, strokeWidth = 2.dp)
                }
            }

            loadFailed && history == null -> {
                CenteredMessage(stringResource(R.string.honeydrops_error))
            }

            history != null -> {
                // `history` is a delegated `var`, so Kotlin cannot smart-cast it after the null
                // check. Copying it into a local `val` gives the list builder one stable, non-null
                // value.
                val loaded = history!!
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Always the first list item, so the balance is visible even when there are no
                    // transactions.
                    item { BalanceHeader(loaded.balance) }

                    if (loaded.transactions.isEmpty()) {
                        item {
                            // Inside the lazy item scope there is no enclosing `Column`, so the
                            // spacer and text are emitted into the item together.
                            Spacer(Modifier.height(24.dp))
                            Text(
                                stringResource(R.string.honeydrops_empty),
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                                color = Color.White.copy(alpha = 0.6f),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    } else {
                        // Compose requires lazy-list keys to be unique, so two transactions with
                        // the same `id` would make the list throw. Stable keys also let rows keep
                        // their identity when the list changes.
                        items(
                            items = loaded.transactions,
                            key = { it.id }
                        ) { TransactionRow(it) }
                    }
                }
            }
        }
    }
}

/**
 * The current Honey Drops balance: a large amber count over a "Honey Drops"
 * caption.
 */
@Composable
private fun BalanceHeader(balance: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(HoneyDropsAmber.copy(alpha = 0.12f))
            .padding(20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Default.WaterDrop,
            contentDescription = stringResource(R.string.honeydrops_balance),
            tint = HoneyDropsAmber,
            modifier = Modifier.size(40.dp)
        )
        Spacer(Modifier.width(16.dp))
        Column {
            Text(
                text = balance.toString(),
                style = MaterialTheme.typography.displaySmall,
                color = HoneyDropsAmber,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = stringResource(R.string.honeydrops),
                style = MaterialTheme.typography.bodyMedium,
                color = Color.White.copy(alpha = 0.6f)
            )
        }
    }
}

/** One transaction: a short action label, a relative time, the visible note, and the signed amount. */
@Composable
private fun TransactionRow(transaction: HoneyDropTransaction) {
    // Zero counts as positive, so an amount of 0 renders as a green "+0".
    val isPositive = transaction.amount >= 0
    val amountColor = if (isPositive) PositiveGreen else TelneTecError
    val sign = if (isPositive) "+" else "-"
    // If the relative text comes back blank, the absolute date from `DateUtils.formatDate` is used
    // instead.
    val dateText = relativeShortText(transaction.createdAt)
        .ifBlank { DateUtils.formatDate(transaction.createdAt) }
    val note = HoneyDropRows.visibleNote(transaction)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(TelneTecSurface)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // `weight(1f)` lets the text column take all width left over after the spacer and amount,
        // which keeps the amount pinned to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            // Known action types get a localised label. An unknown key like "daily_login" becomes
            // "Daily login", because only the first character is uppercased.
            Text(
                text = actionLabel(transaction.actionType),
                style = MaterialTheme.typography.bodyLarge,
                color = Color.White,
                fontWeight = FontWeight.SemiBold
            )
            // Skipped when both the relative and absolute date texts are blank, so no empty line
            // is left behind.
            if (dateText.isNotBlank()) {
                Text(
                    text = dateText,
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.White.copy(alpha = 0.5f)
                )
            }
            // A null from `visibleNote` means the row has no note line at all.
            if (note != null) {
                Text(
                    text = note,
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.White.copy(alpha = 0.7f)
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // The sign comes from `sign` and the digits from `abs`, so -5 renders as a red "-5" and 12
        // as a green "+12".
        Text(
            text = "$sign${kotlin.math.abs(transaction.amount)}",
            style = MaterialTheme.typography.titleMedium,
            color = amountColor,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Fills the available space and centres one muted line. Used for the error message.
 */
@Composable
private fun CenteredMessage(message: String) {
    // Fills the space below the top bar. The 32dp padding keeps a long message off the screen
    // edges.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = message,
            style = MaterialTheme.typography.bodyMedium,
            color = Color.White.copy(alpha = 0.6f)
        )
    }
}

// Uses the localised label for known action types; otherwise derives a
// title-cased label from the raw `snake_case` key.
@Composable
private fun actionLabel(actionType: String): String =
    HoneyDropRows.labelRes(actionType)?.let { stringResource(it) }
        ?: actionType
            .replace('_', ' ')
            .replaceFirstChar { it.uppercase() }

// Negative amounts use `TelneTecError` from the theme.
private val HoneyDropsAmber = Color(0xFFFFB300)
/**
 * Used for zero and positive amounts, the counterpart of `TelneTecError` for negative ones.
 */
private val PositiveGreen = Color(0xFF34C759)
