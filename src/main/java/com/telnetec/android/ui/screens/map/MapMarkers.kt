package com.telnetec.android.ui.screens.map

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem
import com.telnetec.android.data.model.APILocation
import com.telnetec.android.ui.theme.TelneTecPrimary
import kotlin.math.cos
import kotlin.math.sin

/**
 * One place on the map, as an item of the clustering algorithm. [scale] sizes its bee
 * marker: favourite places are drawn a quarter larger.
 */
class LocationClusterItem(
    val location: APILocation,
) : ClusterItem {
    private val latLng = LatLng(location.latitudeDouble ?: 0.0, location.longitudeDouble ?: 0.0)

    val scale: Float = if (location.favorited) 1.25f else 1f

    override fun getPosition(): LatLng = latLng

    override fun getTitle(): String = location.name

    override fun getSnippet(): String? = location.address

    override fun getZIndex(): Float? = null
}

/** A regular hexagon with a point at the top, filling the given size. */
private val HexagonShape = GenericShape { size, _ ->
    val cx = size.width / 2f
    val cy = size.height / 2f
    val r = minOf(cx, cy)
    for (i in 0 until 6) {
        val angle = Math.toRadians(60.0 * i - 90.0)
        val x = cx + r * cos(angle).toFloat()
        val y = cy + r * sin(angle).toFloat()
        if (i == 0) moveTo(x, y) else lineTo(x, y)
    }
    close()
}

/** Cluster marker: a honey-coloured hexagon with the number of places it holds. */
@Composable
fun HexClusterMarker(count: Int) {
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(HexagonShape)
            .background(TelneTecPrimary),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = count.toString(),
            color = Color.Black,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * Marker of a single place (placeholder art: one solid disc). The selected place is drawn
 * larger and filled; [scale] multiplies the size.
 */
@Composable
fun BeeMarker(selected: Boolean, scale: Float) {
    val size = (if (selected) 36.dp else 26.dp) * scale
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(if (selected) TelneTecPrimary else Color.Black.copy(alpha = 0.8f))
            .border(2.dp, TelneTecPrimary, CircleShape),
    )
}
