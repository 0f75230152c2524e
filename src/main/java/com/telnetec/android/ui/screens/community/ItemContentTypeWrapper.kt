/*
 * Turns a per-group content-type function into an index-based one by applying it to items[index].
 */
package com.telnetec.android.ui.screens.community

import com.telnetec.android.data.model.APIGroup

class ItemContentTypeWrapper(
    private val contentType: (APIGroup) -> Any?,
    private val items: List<APIGroup>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
