package com.telnetec.android.ui.screens.map

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.telnetec.android.data.model.APILocation

internal class MapVisibleItemContent(
    private val items: List<APILocation>,
    private val onOpenCategory: (String?) -> Unit,
    private val onOpen: (APILocation) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this throws.
        val loc = items[index]
        Column(
            modifier = Modifier.testTag("map-visible-list-row"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            MapPlaceTextScale {
                MapBottomCard(
                    location = loc,
                    userLat = null,
                    userLng = null,
                    onOpenCategory = onOpenCategory,
                    onOpenDetail = { onOpen(loc) },
                )
            }
        }
    }
}
