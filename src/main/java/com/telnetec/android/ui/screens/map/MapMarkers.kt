package com.telnetec.android.ui.screens.map

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem
import com.telnetec.android.R
import com.telnetec.android.data.model.APILocation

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

/** Cluster marker: the honeycomb hexagon with the number of places it holds. */
@Composable
fun HexClusterMarker(count: Int) {
    Box(modifier = Modifier.size(44.dp), contentAlignment = Alignment.Center) {
        Image(
            painter = painterResource(R.drawable.telnetec_hex),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
        )
        Text(
            text = count.toString(),
            color = Color.Black,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * Marker of a single place: the bee. The selected place is drawn larger inside the hexagon
 * outline; [scale] multiplies the size.
 */
@Composable
fun BeeMarker(selected: Boolean, scale: Float) {
    val size = (if (selected) 40.dp else 28.dp) * scale
    Box(modifier = Modifier.size(size), contentAlignment = Alignment.Center) {
        if (selected) {
            Image(
                painter = painterResource(R.drawable.telnetec_hexo),
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
            )
        }
        Image(
            painter = painterResource(R.drawable.telnetec_bee_location),
            contentDescription = null,
            modifier = Modifier.size(if (selected) size * 0.7f else size),
        )
    }
}
