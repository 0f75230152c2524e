package com.telnetec.android.ui.screens.map

import com.telnetec.android.data.model.APILocation

internal class MapVisibleItemContentType(
    private val contentType: (APILocation) -> Any?,
    private val items: List<APILocation>,
) : (Int) -> Any? {
    /**
     * Maps a list index to the content type of the item at that index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
