package com.telnetec.android.ui.screens.discover

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Sell
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.unit.dp
import com.telnetec.android.R

internal val contentTypeOptions = listOf(
    ContentTypeOption("location", R.string.discover_content_type_locations, Icons.Default.Place),
    ContentTypeOption("product", R.string.discover_content_type_products, Icons.Default.Sell),
    ContentTypeOption("post", R.string.discover_content_type_posts, Icons.AutoMirrored.Filled.Article),
    ContentTypeOption("event", R.string.discover_content_type_events, Icons.Default.CalendarMonth)
)

internal val knowledgeContentTypeOption = ContentTypeOption(
    "knowledge", R.string.discover_content_type_knowledge, Icons.Default.School
)

private val ContentTypeChipCorner = 50
private val ContentTypeChipGap = 10.dp

// Saves a (latitude, longitude) pair as a two-element array.
private val positionSaver = Saver<Pair<Double, Double>, DoubleArray>(
    save = { doubleArrayOf(it.first, it.second) },
    restore = { Pair(it[0], it[1]) }
)

/**
 * 15 * 60 * 1000 = 900,000 ms, which is 15 minutes. The L suffixes keep the product in Long.
 */
private const val SURROUNDINGS_POSITION_MAX_AGE_MS = 15L * 60L * 1000L

internal fun exploreEmptyState(
    activeFilterCount: Int,
    searchText: String
): ExploreEmptyState {
    // Order matters: active filters win over search text, so a query with filters still shows the
    // adjust-filters hint.
    return when {
        activeFilterCount > 0 -> {
            ExploreEmptyState(R.string.discover_no_content_matches_filters, R.string.discover_try_adjusting_filters)
        }

        // A search without filters reuses the no-matches title but gives no secondary hint, since
        // there are no filters to adjust.
        searchText.isNotEmpty() -> {
            ExploreEmptyState(R.string.discover_no_content_matches_filters, null)
        }

        else -> {
            ExploreEmptyState(R.string.discover_no_content_available, R.string.discover_check_back_later)
        }
    }
}
