/*
 * Turns a list index into a key by calling key on items[index]; an out-of-range index throws.
 */
package com.telnetec.android.ui.screens.profile

import com.telnetec.android.data.model.APIClaim

internal class ClaimKeyLookupAlt(
    private val key: (APIClaim) -> Any,
    private val items: List<APIClaim>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
