package com.telnetec.android.ui.screens.profile

import com.telnetec.android.data.model.APIClaim

/** Maps a list index to the content type of the claim at that position. */
internal class ClaimTypeLookup(
    private val contentType: (APIClaim) -> Any?,
    private val items: List<APIClaim>,
) : Function1<Int, Any?> {
    /**
     * The index must lie within items; a null result means no content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
