/*
 * Turns a list index into a content type, possibly null, by calling contentType on items[index].
 */
package com.telnetec.android.ui.screens.profile

import com.telnetec.android.data.model.APIClaim

internal class ClaimTypeLookupAlt(
    private val contentType: (APIClaim) -> Any?,
    private val items: List<APIClaim>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
