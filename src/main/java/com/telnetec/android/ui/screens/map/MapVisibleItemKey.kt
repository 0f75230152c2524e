package com.telnetec.android.ui.screens.map

import com.telnetec.android.data.model.APILocation

internal class MapVisibleItemKey(
    private val key: (APILocation) -> Any,
    private val items: List<APILocation>,
) : (Int) -> Any {
    /**
     * An index outside items throws rather than yielding a key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
