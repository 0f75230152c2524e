/*
 * Adapts clustering items to marker content. A cluster shows its size; a single item shows an
 * unselected bee sized by its scale.
 */
package com.telnetec.android.ui.screens.map

import androidx.compose.runtime.Composable

import com.google.maps.android.clustering.Cluster

@Composable
fun HexClusterMarkerContent(cluster: Cluster<LocationClusterItem>) {
    HexClusterMarker(cluster.size)
}

@Composable
fun BeeMarkerContent(item: LocationClusterItem) {
    BeeMarker(false, item.scale)
}
