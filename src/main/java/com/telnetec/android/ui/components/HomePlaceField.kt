/*
 * A composable for picking a home place. It shows either a summary of the caller's chosen place
 * with a clear control, or a search bar whose text drives a debounced place lookup. The query
 * lives in local state, and a LaunchedEffect watches it and writes the result list plus the
 * searching, failed and empty flags. The layout reads those flags to decide whether to show a
 * spinner, an error, an empty message or the pickable list. Choices leave only through onSelect,
 * since the caller owns request and decides which branch is shown.
 */
package com.telnetec.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.HomePlaceRequest
import com.telnetec.android.data.model.PlaceSearchResult
import com.telnetec.android.ui.theme.TelneTecCardBackground
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecPrimary

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop

/**
 * Field for choosing a home place. When [request] is set it shows the chosen place with a
 * button to clear it; otherwise it shows a search bar whose query is looked up through the
 * geo service, listing the results to pick from.
 */
@Composable
fun HomePlaceField(
    request: HomePlaceRequest?,
    onSelect: (HomePlaceRequest?) -> Unit,
    label: String = stringResource(R.string.home_place_label),
    hint: String = stringResource(R.string.home_place_hint),
) {
    // Holds the raw search text. It is trimmed only when searched, and it is reset to empty when
    // the chosen place is cleared.
    var query by remember { mutableStateOf("") }
    // Holds the places from the last finished search. It is emptied on a short query, a failed
    // search, a clear or a pick.
    var results by remember { mutableStateOf<List<PlaceSearchResult>>(emptyList()) }
    var isSearching by remember { mutableStateOf(false) }
    var searchFailed by remember { mutableStateOf(false) }
    // Set only by a search that succeeded with nothing back, so it stays apart from searchFailed.
    var searchedNothing by remember { mutableStateOf(false) }

    // debounce search results: wait for the user to pause before calling
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) starts this flow once, so each keystroke only emits a new query
        // value instead of restarting the collector.
        snapshotFlow { query }
            .drop(1) // don't search the initial query on first composition
            .debounce(400)
            .collectLatest { raw ->
                val q = raw.trim()
                // Trimmed queries under three characters, such as " ab " becoming "ab" with length
                // 2, skip the network and reset every flag. isSearching is cleared here because
                // collectLatest may have cancelled a search that had already set it.
                if (q.length < 3) {
                    results = emptyList()
                    searchFailed = false
                    searchedNothing = false
                    isSearching = false
                    return@collectLatest
                }
                // When a newer debounced query arrives, collectLatest cancels this block. That
                // means a stale search never writes its answer over a newer one.
                isSearching = true
                // This asks for at most 6 places. Any exception but a cancellation becomes a failed
                // Result rather than escaping the effect.
                val result = runCatching { ServiceLocator.geoService.searchPlaces(q, 6) }
                    .onFailure { if (it is CancellationException) throw it }
                // On failure the list becomes empty, so places from an earlier query don't linger
                // beside the error text.
                results = result.getOrDefault(emptyList())
                searchFailed = result.isFailure
                // success with nothing back is its own state from "the request itself failed"
                searchedNothing = result.isSuccess && results.isEmpty()
                isSearching = false
            }
    }

    // Stacks the label, the chosen summary or the search controls, and the results, 8dp apart.
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            label,
            color = Color.White.copy(alpha = 0.7f),
            style = MaterialTheme.typography.labelLarge,
        )

        // request is supplied by the caller. This summary appears only once the caller feeds back
        // a non-null value, typically after onSelect.
        if (request != null) {
            // read-only summary: something's already chosen
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(TelneTecPrimary.copy(alpha = 0.15f))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is decorative, so it has no content description. The close icon below
                // carries the accessible label.
                Icon(
                    Icons.Default.Place,
                    contentDescription = null,
                    tint = TelneTecPrimary,
                    modifier = Modifier.size(20.dp),
                )
                // weight(1f) gives the name all leftover width, which pushes the close icon to the
                // row's end.
                Text(
                    request.name,
                    color = Color.White,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 10.dp),
                )
                // This is the only control in the summary branch. Tapping it asks the caller to
                // drop the choice and resets local search state.
                Icon(
                    Icons.Default.Close,
                    contentDescription = stringResource(R.string.home_place_clear),
                    tint = Color.White.copy(alpha = 0.6f),
                    modifier = Modifier
                        .size(20.dp)
                        .clickable {
                            // Emptying query makes the effect emit again, and after the debounce
                            // the short-query branch clears the flags. results is also emptied
                            // directly so no old list shows at once.
                            onSelect(null)
                            query = ""
                            results = emptyList()
                        },
                )
            }
        } else {
            // Typing only updates query. The search itself is started by the effect above, not
            // here.
            TelneTecSearchBar(
                query = query,
                onQueryChange = { query = it },
                placeholder = stringResource(R.string.home_place_search_placeholder),
            )
            // The hint is always shown under the search bar, whatever the search state.
            Text(
                hint,
                color = Color.White.copy(alpha = 0.5f),
                style = MaterialTheme.typography.bodySmall,
            )

            // The spinner replaces both status messages while a search is in flight.
            if (isSearching) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = TelneTecPrimary,
                    strokeWidth = 2.dp,
                )
            }
            // The error and empty messages are gated on !isSearching, so neither flashes while a
            // new search runs.
            if (!isSearching && searchFailed) {
                Text(
                    stringResource(R.string.home_place_search_failed),
                    color = TelneTecError,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (!isSearching && searchedNothing) {
                Text(
                    stringResource(R.string.home_place_search_empty),
                    color = Color.White.copy(alpha = 0.5f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // This is not gated on isSearching, so the previous results stay visible and pickable
            // while a newer search runs.
            if (results.isNotEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(TelneTecCardBackground),
                ) {
                    // A divider goes before every row but the first, so rows are separated without
                    // a line at the top or bottom.
                    results.forEachIndexed { i, result ->
                        if (i > 0) {
                            HorizontalDivider(
                                color = Color.White.copy(alpha = 0.08f),
                            )
                        }
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Only name, coordinates, city and country go into the
                                    // request. address and displayName are used just for display.
                                    onSelect(
                                        HomePlaceRequest(
                                            result.name,
                                            result.latitude,
                                            result.longitude,
                                            city = result.city,
                                            country = result.country,
                                        )
                                    )
                                    // The list is cleared but query is kept. The search bar
                                    // disappears once the caller passes back a non-null request.
                                    results = emptyList()
                                }
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                        ) {
                            Text(
                                result.name,
                                color = Color.White,
                                style = MaterialTheme.typography.bodyLarge,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // address is preferred and displayName is the fallback. If both are
                            // null or blank, the row shows only the name.
                            val detail = result.address ?: result.displayName
                            if (!detail.isNullOrBlank()) {
                                Text(
                                    detail,
                                    color = Color.White.copy(alpha = 0.6f),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
