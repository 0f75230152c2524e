/*
 * Decides which map locations are in view and shows them in overlay controls. mapVisibleEntries
 * keeps the cluster items that fall inside the camera section, handling boxes that cross the ±180
 * meridian and an optional tilted-camera corner polygon, sorts them by distance from the section
 * center and drops repeated ids. The composables take that list: they draw semi-transparent pill
 * buttons with a capped font scale, an empty-state hint, inline cards under a header, and a modal
 * bottom sheet. The sheet swaps its dialog window's callback on entry so touches on the search
 * field can be passed on, and hands the old callback to a restorer on dispose.
 */
package com.telnetec.android.ui.screens.map

import android.view.View
import android.view.ViewParent
import android.view.Window
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import com.telnetec.android.R
import com.telnetec.android.data.model.APILocation
import com.telnetec.android.ui.components.mapOverlayAlpha
import kotlin.math.cos

const val MAP_VISIBLE_COMPACT_LIMIT = 3

// Test tags for the overlay controls.
const val MAP_VISIBLE_LIST_BUTTON_TAG = "map-visible-list-button"

const val MAP_HOW_BUTTON_TAG = "map-how-button"
/**
 * Applied to the ModalBottomSheet itself in MapVisibleListSheet.
 */
const val MAP_VISIBLE_LIST_SHEET_TAG = "map-visible-list-sheet"

/** Test hook for the inline card stack. */
const val MAP_VISIBLE_LIST_CARDS_TAG = "map-visible-list-cards"

/** Test hook for one tappable row inside [MapVisibleListSheet]. */
const val MAP_VISIBLE_LIST_ROW_TAG = "map-visible-list-row"

/** Test hook for [MapVisibleEmptyHint]. */
const val MAP_VISIBLE_LIST_EMPTY_TAG = "map-visible-list-empty"

// Upper bound for the font scale inside the map overlay pill buttons.
const val MAP_LIST_BUTTON_MAX_FONT_SCALE = 1.3f

/**
 * Only lowers the scale, never raises it: 1.0 stays 1.0 and 2.0 becomes 1.3. MapPillButton uses
 * the result as the font scale of its local density.
 */
fun mapListButtonFontScale(systemFontScale: Float): Float =
    systemFontScale.coerceAtMost(MAP_LIST_BUTTON_MAX_FONT_SCALE)

/**
 * Visible entries for the camera section, nearest to the camera's geographic
 * center first, deduplicated by id.
 */
fun mapVisibleEntries(
    items: List<LocationClusterItem>,
    section: MapSection,
): List<APILocation> {
    // A west edge numerically greater than the east edge means the box spans the ±180 meridian,
    // for example west 170 and east -170.
    val crossesDateline = section.west > section.east
    val centerLat = (section.south + section.north) / 2.0
    // For west 170 and east -170 the width is -170 + 360 - 170 = 20, so centerLon is 170 + 10 =
    // 180. It may exceed 180, but the later wrap absorbs that.
    val width = if (crossesDateline) section.east + 360.0 - section.west else section.east - section.west
    val centerLon = section.west + width / 2.0
    // Sorting happens before distinctBy, so for a repeated id the nearest copy is the one kept. An
    // empty item list gives an empty result.
    return items
        .mapNotNull { item ->
            val lat = item.position.latitude
            val lon = item.position.longitude
            // Both latitude bounds are inclusive, and latitude never wraps.
            if (lat < section.south || lat > section.north) return@mapNotNull null
            // In a crossing box a point passes if it lies east of west or west of east, so 175 and
            // -175 both pass for 170/-170. Otherwise the inclusive range is used.
            val inLon = if (crossesDateline) lon >= section.west || lon <= section.east else lon in section.west..section.east
            if (!inLon) return@mapNotNull null
            // With a tilted camera the bounding box is larger than the visible
            // ground area: reject points outside the corner polygon.
            section.corners?.let { if (it.size >= 3 && !insideOutline(lat, lon, it, centerLon)) return@mapNotNull null }
            // Wraps the offset into [-180, 180]. Kotlin's % keeps the sign of the dividend, so a
            // point at -175 with center 180 gives -355 and then 5, not a far-off value.
            val avLon = ((lon - centerLon) % 360.0).let { if (it > 180.0) it - 360.0 else if (it < -180.0) it + 360.0 else it }
            val lat2 = (lat - centerLat).let { it * it }
            // The longitude offset is scaled by the cosine of the center latitude, so a degree of
            // longitude counts half as much at 60°. The squared sum is only used for ordering, so
            // no square root is taken.
            val lon2 = (avLon * cos(Math.toRadians(centerLat))).let { it * it }
            item.location to (lat2 + lon2)
        }.sortedBy { it.second }
        .map { it.first }
        .distinctBy { it.id }
}

// Longitude offset from the reference longitude, wrapped into [-180, 180].
private fun lonOffset(
    lon: Double,
    ref: Double,
): Double {
    // The remainder lies strictly between -360 and 360, so one correction is enough: lon 190 with
    // ref 0 gives 190, then -170.
    val d = (lon - ref) % 360
    return if (d > 180) {
        d - 360
    } else if (d < -180) {
        d + 360
    } else {
        d
    }
}

/**
 * Latitude is clamped to ±85 because tan diverges at the poles. Latitude 0 maps to ln(1) = 0 and y
 * grows northward.
 */
private fun mercatorY(lat: Double): Double = kotlin.math.ln(kotlin.math.tan(Math.PI / 4 + Math.toRadians(lat.coerceIn(-85.0, 85.0)) / 2))

// Ray-casting point-in-polygon test in mercator space.
private fun insideOutline(
    lat: Double,
    lon: Double,
    corners: List<MapPoint>,
    refLon: Double,
): Boolean {
    // The point and every corner are measured relative to refLon, so an edge crossing the dateline
    // does not jump by 360 degrees.
    val x = lonOffset(lon, refLon)
    val y = mercatorY(lat)
    var inside = false
    // j trails i and starts at the last corner, so each pass tests edge (j, i) and the last edge
    // closes back to the first corner.
    var j = corners.size - 1
    for (i in corners.indices) {
        val xi = lonOffset(corners[i].lon, refLon)
        val yi = mercatorY(corners[i].lat)
        val xj = lonOffset(corners[j].lon, refLon)
        val yj = mercatorY(corners[j].lat)
        // An edge counts when exactly one endpoint lies strictly above y and the crossing is right
        // of x. An odd count means inside. The straddle check also guarantees yj != yi, so the
        // division is defined.
        if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) inside = !inside
        j = i
    }
    return inside
}

/**
 * A pill with the list icon; the click is passed through unchanged.
 */
@Composable
fun MapVisibleListButton(onClick: () -> Unit) {
    MapPillButton(
        label = androidx.compose.ui.res.stringResource(R.string.map_visible_list),
        icon = Icons.AutoMirrored.Filled.List,
        tag = MAP_VISIBLE_LIST_BUTTON_TAG,
        onClick = onClick,
    )
}

/**
 * A pill with no icon, so only the label is drawn, with no leading spacer.
 */
@Composable
fun MapHowButton(onClick: () -> Unit) {
    MapPillButton(
        label = androidx.compose.ui.res.stringResource(R.string.how_button),
        icon = null,
        tag = MAP_HOW_BUTTON_TAG,
        onClick = onClick,
    )
}

/**
 * Shared semi-transparent pill for the map's top control buttons. The text
 * scale is capped with [mapListButtonFontScale] so large system font scales
 * don't overflow the pill.
 */
@Composable
private fun MapPillButton(
    label: String,
    icon: ImageVector?,
    tag: String,
    onClick: () -> Unit,
) {
    // The overlay alpha reads the uncapped system font scale before LocalDensity is replaced
    // below.
    val baseDensity = androidx.compose.ui.platform.LocalDensity.current
    val overlayAlpha = mapOverlayAlpha(default = 0.75f, fontScale = baseDensity.fontScale)
    // Only the content sees the replaced density: pixel density is kept and the font scale is
    // capped, so sp text in the pill renders at no more than 1.3x.
    androidx.compose.runtime.CompositionLocalProvider(
        androidx.compose.ui.platform.LocalDensity provides
            androidx.compose.ui.unit.Density(
                density = baseDensity.density,
                fontScale = mapListButtonFontScale(baseDensity.fontScale),
            ),
    ) {
        MapPillButtonContent(label, icon, tag, overlayAlpha, onClick)
    }
}

@Composable
private fun MapPillButtonContent(
    label: String,
    icon: ImageVector?,
    tag: String,
    overlayAlpha: Float,
    onClick: () -> Unit,
) {
    // Clip comes before background and clickable, so both the fill and the ripple follow the
    // circle shape. Padding comes after clickable, so the padded area is still tappable.
    Row(
        modifier =
            Modifier
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = overlayAlpha))
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 8.dp)
                .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no icon the label starts directly after the horizontal padding.
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
            Spacer(Modifier.width(6.dp))
        }
        Text(label, color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * Uses the same rounded black pill and overlay alpha as MapListHeader.
 */
@Composable
fun MapVisibleEmptyHint(modifier: Modifier = Modifier) {
    Text(
        text = androidx.compose.ui.res.stringResource(R.string.map_visible_list_empty),
        modifier =
            modifier
                .padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(
                    Color.Black.copy(
                        alpha =
                            mapOverlayAlpha(
                                default = 0.75f,
                                fontScale =
                                    androidx.compose.ui.platform.LocalDensity.current.fontScale,
                            ),
                    ),
                ).padding(horizontal = 14.dp, vertical = 8.dp)
                .testTag(MAP_VISIBLE_LIST_EMPTY_TAG),
        color = Color.White,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * The count is passed both as the plural quantity and as the format argument.
 */
@Composable
private fun MapVisibleCountTitle(
    count: Int,
    modifier: Modifier = Modifier,
) {
    MapListTitle(
        title = androidx.compose.ui.res.pluralStringResource(R.plurals.map_visible_list_count, count, count),
        modifier = modifier,
    )
}

@Composable
private fun MapListTitle(
    title: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = title,
        modifier = modifier,
        color = Color.White.copy(alpha = 0.8f),
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelLarge,
    )
}

/** Title pill with a trailing close button. */
@Composable
fun MapListHeader(
    title: String,
    onClose: () -> Unit,
) {
    Row(
        modifier =
            Modifier
                .padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(
                    Color.Black.copy(
                        alpha =
                            mapOverlayAlpha(
                                default = 0.75f,
                                fontScale =
                                    androidx.compose.ui.platform.LocalDensity.current.fontScale,
                            ),
                    ),
                ).padding(start = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight with fill = false lets a long title shrink to leave room for the close button,
        // without stretching a short title across the row.
        MapListTitle(title = title, modifier = Modifier.weight(1f, fill = false))
        IconButton(onClick = onClose, modifier = Modifier.size(36.dp)) {
            CloseIconDefault()
        }
    }
}

/**
 * Visible entries shown inline as cards under a count header with a close
 * button.
 */
@Composable
fun MapVisibleCompactCards(
    entries: List<APILocation>,
    onOpen: (APILocation) -> Unit,
    onOpenCategory: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Every entry passed in is drawn here, with no cap on the number. Cards are spaced 8 dp apart
    // below the header.
    Column(
        modifier = Modifier.fillMaxWidth().testTag(MAP_VISIBLE_LIST_CARDS_TAG),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        MapListHeader(
            title =
                androidx.compose.ui.res.pluralStringResource(
                    R.plurals.map_visible_list_count,
                    entries.size,
                    entries.size,
                ),
            onClose = onClose,
        )
        entries.forEach { location ->
            // Same place-text scale as the list-sheet rows.
            MapPlaceTextScale {
                MapBottomCard(
                    location = location,
                    distance = null,
                    isOwn = null,
                    onOpenCategory = onOpenCategory,
                    onOpenDetail = { onOpen(location) },
                )
            }
        }
    }
}

/**
 * Whether a touch at [down] falls on the map search field. Nothing measured
 * yet is never a hit.
 */
fun sheetTouchReachesSearchField(
    down: Offset,
    searchField: Rect?,
): Boolean = searchField != null && searchField.contains(down)

/** Walk the view's ancestor chain to the dialog window hosting this composition. */
private fun dialogWindow(view: View): Window? {
    // Starts at the parent, not the view itself, and returns the window of the first
    // DialogWindowProvider ancestor. It returns null when no ancestor is one.
    var parent: ViewParent? = view.parent
    while (parent != null) {
        if (parent is DialogWindowProvider) return parent.window
        parent = parent.parent
    }
    return null
}

/**
 * Bottom sheet listing all visible entries under a count header with a close
 * button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapVisibleListSheet(
    entries: List<APILocation>,
    onOpen: (APILocation) -> Unit,
    onOpenCategory: (String) -> Unit,
    onDismiss: () -> Unit,
    searchField: Rect? = null,
    onOutsideTouch: () -> Unit = {},
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag(MAP_VISIBLE_LIST_SHEET_TAG),
        containerColor = Color.Black,
    ) {
        // Wrap the dialog window's callback so touches on the map search field
        // reach onOutsideTouch; the original callback is restored on dispose.
        val view = androidx.compose.ui.platform.LocalView.current
        // rememberUpdatedState lets the long-lived window callback read the latest rect and lambda
        // without restarting the effect.
        val searchRect =
            androidx.compose.runtime.rememberUpdatedState(searchField)
        val currentOnOutsideTouch =
            androidx.compose.runtime.rememberUpdatedState(onOutsideTouch)
        // Keyed on view, so the callback is swapped again only when the hosting view changes.
        androidx.compose.runtime.DisposableEffect(view) {
            val window = dialogWindow(view)
            val host = window?.callback
            // The callback is replaced only when both the window and its current callback exist.
            // Otherwise the window is left untouched.
            if (window != null && host != null) {
                // Every other Window.Callback method is delegated unchanged to the previous
                // callback; a gesture that starts on the search field is handed over.
                window.callback = SheetTouchCallback(host, searchRect, currentOnOutsideTouch)
            }
            // DisposableEffect must return a DisposableEffectResult, so this restorer is what runs
            // on dispose. It receives the window and the previous callback, either of which may be
            // null.
            WindowCallbackRestorer(window, host)
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) takes the free width and pushes the close button to the end.
            MapVisibleCountTitle(count = entries.size, modifier = Modifier.weight(1f))
            // The close button calls onDismiss directly, the same callback the sheet uses for its
            // own dismiss requests.
            IconButton(onClick = onDismiss) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = androidx.compose.ui.res.stringResource(R.string.action_cancel),
                )
            }
        }
        // Rows are keyed by location id.
        LazyColumn(contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // LazyColumn needs unique keys. Lists built by mapVisibleEntries already have repeated
            // ids removed.
            items(entries, key = { it.id }) { loc ->
                Column(
                    modifier =
                        Modifier
                            .padding(horizontal = 16.dp)
                            .clip(RoundedCornerShape(20.dp))
                            .background(Color.Black.copy(alpha = 0.75f))
                            .testTag(MAP_VISIBLE_LIST_ROW_TAG),
                ) {
                    MapPlaceTextScale {
                        // Unlike the compact cards, the sheet rows pass isExpired = false
                        // explicitly.
                        MapBottomCard(
                            location = loc,
                            distance = null,
                            isOwn = null,
                            isExpired = false,
                            onOpenCategory = onOpenCategory,
                            onOpenDetail = { onOpen(loc) },
                        )
                    }
                }
            }
        }
    }
}
