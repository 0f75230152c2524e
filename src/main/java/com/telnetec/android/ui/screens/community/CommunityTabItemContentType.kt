/*
 * Turns an item-based content-type function into an index-based one by looking up items by
 * position.
 */
package com.telnetec.android.ui.screens.community

import com.telnetec.android.data.model.APIGroup

class CommunityTabItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<APIGroup>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
