package com.telnetec.android.ui.screens.profile

import com.telnetec.android.data.model.APIClaim

/** Maps a list index to the key of the claim at that position. */
internal class ClaimKeyLookup(
    private val key: (APIClaim) -> Any,
    private val items: List<APIClaim>,
) : Function1<Int, Any> {
    /**
     * The index must lie within items; key decides each claim's identity.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
