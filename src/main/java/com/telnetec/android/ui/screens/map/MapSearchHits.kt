package com.telnetec.android.ui.screens.map

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.telnetec.android.R
import com.telnetec.android.data.model.APILocation
import com.telnetec.android.data.remote.SearchCentre

/** The centre to search around: `null` when there is no query, otherwise the given
 *  coordinates. */
fun mapSearchCentre(query: String?, latitude: Double, longitude: Double): SearchCentre? =
        if (query == null) null
        else SearchCentre(latitude, longitude)

/** Upper bound on how much system font scaling the Map tab's place-name text (the
 *  bottom card and the search result list) respects. */
const val MAP_PLACE_TEXT_MAX_FONT_SCALE = 1.3f

/** Clamps the current font scale to [MAP_PLACE_TEXT_MAX_FONT_SCALE]. No-op under 1.3x
 *  — this never makes text bigger. */
fun mapPlaceTextFontScale(systemFontScale: Float): Float = systemFontScale.coerceAtMost(MAP_PLACE_TEXT_MAX_FONT_SCALE)

/** Applies [mapPlaceTextFontScale]'s cap to [content] by providing a `LocalDensity` with
 *  the same density and the capped font scale. */
@Composable
fun MapPlaceTextScale(content: @Composable () -> Unit) {
    val systemDensity = LocalDensity.current
    // Only the font scale is replaced and the density is kept, so dp sizes stay the same and only
    // sp text is capped. A system scale of 1.5 becomes 1.3, while 1.0 stays 1.0.
    CompositionLocalProvider(LocalDensity provides Density(systemDensity.density, mapPlaceTextFontScale(systemDensity.fontScale)), content = content)
}

const val MAP_SEARCH_LIST_TAG = "map-search-list"
const val MAP_SEARCH_LIST_ROW_TAG = "map-search-list-row"

/** Several hits open the result list; otherwise the first hit with coordinates (if any)
 *  is selected and targeted. */
fun decideMapSearch(result: List<APILocation>): MapSearchDecision =
        if (result.size > 1) {
            // With more than one hit, nothing is preselected and every hit goes to the list,
            // including hits without coordinates.
            MapSearchDecision(selectedId = null, hits = result)
        } else {
            // Reached for zero or one hit. The `!!` below relies on the chosen hit passing
            // `hasCoordinate`. A lone hit without coordinates, or an empty result, gives no
            // selection, no target and no list.
            val onlyHit = result.firstOrNull { it.hasCoordinate }
            MapSearchDecision(
                    selectedId = onlyHit?.id,
                    hits = emptyList(),
                    target = onlyHit?.let { MapPoint(lat = it.latitudeDouble!!, lon = it.longitudeDouble!!) }
            )
        }

/** Whether the search list should be shown again: the trimmed typed text is non-empty,
 *  equals the trimmed searched text, and there are hits. */
fun reopensMapSearchList(
    typed: String,
    searched: String,
    hits: List<APILocation>,
): Boolean = typed.trim().isNotEmpty() &&
        typed.trim() == searched.trim() &&
        hits.isNotEmpty()

/** The search result list: a header (the query and a close action) above a height-capped
 *  LazyColumn of hits, each rendered as a [MapBottomCard], with the place-name text scale
 *  capped by [MapPlaceTextScale]. */
@Composable
fun MapSearchResultList(
    query: String,
    hits: List<APILocation>,
    onPick: (APILocation) -> Unit,
    onOpenCategory: (String) -> Unit,
    onClose: () -> Unit,
) {
    // The header is also inside the cap, so the query text scales like the rows.
    MapPlaceTextScale {
        MapSearchResultListContent(query, hits, onPick, onOpenCategory, onClose)
    }
}

@Composable
private fun MapSearchResultListContent(
    query: String,
    hits: List<APILocation>,
    onPick: (APILocation) -> Unit,
    onOpenCategory: (String) -> Unit,
    onClose: () -> Unit,
) {
    val cfg = LocalConfiguration.current
    // The list takes at most 45% of the screen height.
    val maxListHeight = (cfg.screenHeightDp * 0.45f).dp
    Column(
        modifier = Modifier
                .fillMaxWidth()
                .testTag(MAP_SEARCH_LIST_TAG),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        MapListHeader(stringResource(R.string.discover_search_results_for, query), onClose)
        // With an 800dp-tall screen the cap is 360dp. Taller content scrolls inside the list.
        LazyColumn(
                modifier = Modifier.heightIn(max = maxListHeight),
                verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Rows are keyed by `id`, so ids in `hits` must be unique. LazyColumn rejects
            // duplicate keys.
            items(hits, key = { it.id }) { hit ->
                Column(modifier = Modifier.testTag(MAP_SEARCH_LIST_ROW_TAG)) {
                    MapBottomCard(
                            location = hit,
                            distance = null,
                            isOwn = null,
                            onOpenCategory = onOpenCategory,
                            onOpenDetail = { onPick(hit) },
                    )
                }
            }
        }
    }
}
