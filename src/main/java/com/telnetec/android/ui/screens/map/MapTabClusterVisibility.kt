package com.telnetec.android.ui.screens.map

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import com.google.maps.android.clustering.view.ClusterRenderer
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.google.maps.android.compose.CameraPositionState
import kotlinx.coroutines.delay

/** Hides the marker of the selected cluster item and shows all others.
 *  Reapplies visibility shortly after the camera stops moving, since the
 *  renderer may have recreated markers during the move.
 */
internal suspend fun observeClusterVisibility(clusterRenderer: ClusterRenderer<LocationClusterItem>, clusterItems: List<LocationClusterItem>, selectedId: MutableState<String?>, cameraPositionState: CameraPositionState) {
    // Only DefaultClusterRenderer offers getMarker; with any other renderer this returns at once
    // and leaves every marker as it is.
    val defaultRenderer = clusterRenderer as? DefaultClusterRenderer<LocationClusterItem> ?: return
    applyVisibility(clusterItems, defaultRenderer, selectedId)
    // Emits only when isMoving changes and keeps collecting until the calling coroutine is
    // cancelled; the delay lets the renderer finish redrawing first.
    snapshotFlow { cameraPositionState.isMoving }
        .collect { moving -> if (!moving) { delay(150); applyVisibility(clusterItems, defaultRenderer, selectedId) } }
}

private fun applyVisibility(clusterItems: List<LocationClusterItem>, defaultRenderer: DefaultClusterRenderer<LocationClusterItem>, selectedId: MutableState<String?>) {
    // Items without a marker of their own, such as those drawn inside a cluster, are skipped.
    clusterItems.forEach { clusterItem ->
        defaultRenderer.getMarker(clusterItem)?.let { marker -> marker.isVisible = clusterItem.location.id != selectedId.value }
    }
}
