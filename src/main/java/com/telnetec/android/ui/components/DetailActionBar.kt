package com.telnetec.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Minimum width of each action card on the detail screens.
 */
val DETAIL_ACTION_CARD_WIDTH: Dp = 84.dp

/**
 * The width a single action card uses: at least [DETAIL_ACTION_CARD_WIDTH], widened so the
 * longest single word of the label still fits, plus 8dp.
 */
fun detailActionCardWidth(widestWord: Dp): Dp = maxOf(DETAIL_ACTION_CARD_WIDTH, widestWord + 8.dp)

/**
 * Horizontally scrolling row of icon + label cards, one per action.
 */
@Composable
fun DetailActionBar(
    actions: List<DetailAction>,
    modifier: Modifier = Modifier,
) {
    // Horizontal scroll lets cards past the screen edge scroll into view instead of shrinking
    // below their computed widths.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            // Vertical padding only.
            .padding(horizontal = 0.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // Each label's longest word, measured on one line, sets the floor for its card's width.
        val labelStyle = MaterialTheme.typography.labelSmall
        val measurer = rememberTextMeasurer()
        val density = LocalDensity.current
        // Measured on every recomposition. The label is split on whitespace so only the longest
        // word sets the width. An empty label measures as one empty word of width 0, giving the
        // minimum 84dp.
        actions.forEach { action ->
            val widestWord = action.label
                .split(Regex("\\s+"))
                .maxOfOrNull { measurer.measure(it, labelStyle, softWrap = false, maxLines = 1).size.width } ?: 0
            // The extra pixel guards against rounding. At density 2, a 200px word gives (201/2) +
            // 8 = 108.5dp, and a 150px word gives 83.5dp, so it stays at 84dp. The added 8dp
            // matches the Text's 4dp start and end padding.
            Column(
                modifier = Modifier
                    .width(detailActionCardWidth(with(density) { (widestWord + 1).toDp() }))
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White.copy(alpha = 0.08f))
                    .clickable { action.onClick() }
                    .padding(horizontal = 0.dp, vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    imageVector = action.icon,
                    contentDescription = action.label,
                    modifier = Modifier.size(24.dp),
                    tint = Color.White,
                )
                // Up to two lines; the card width keeps every single word unbroken.
                Text(
                    text = action.label,
                    modifier = Modifier.padding(start = 4.dp, top = 6.dp, end = 4.dp),
                    style = labelStyle,
                    color = Color.White,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                )
            }
        }
    }
}
