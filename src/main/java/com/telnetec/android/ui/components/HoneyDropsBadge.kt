/*
 * Draws a small pill with a drop icon and an integer count, both tinted one amber color over a
 * faint amber background. When the count is null it emits nothing, so callers can pass a value
 * that has not loaded yet without checking it first.
 */
package com.telnetec.android.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.telnetec.android.R

/**
 * This one color is used for the icon tint, the text color and, at 15% alpha, the pill background,
 * so all three parts share one hue.
 */
private val HoneyDropsAmber = Color(0xFFFFB300)

/**
 * Amber pill badge showing a water-drop icon + point count.
 * Shows nothing when [count] is null.
 */
@Composable
fun HoneyDropsBadge(count: Int?, modifier: Modifier = Modifier) {
    // Only null hides the badge, and the modifier's padding and background take no space when it
    // is hidden; zero or negative counts are still shown, such as "0".
    if (count == null) return
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .background(HoneyDropsAmber.copy(alpha = 0.15f), CircleShape)
            .padding(horizontal = 8.dp, vertical = 3.dp),
    ) {
        Icon(
            imageVector = Icons.Default.WaterDrop,
            contentDescription = stringResource(R.string.honeydrops),
            tint = HoneyDropsAmber,
            modifier = Modifier.size(12.dp),
        )
        Spacer(Modifier.width(3.dp))
        // toString applies no digit grouping or locale formatting, so 12000 is shown as "12000".
        Text(
            text = count.toString(),
            color = HoneyDropsAmber,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
