/*
 * Turns an item-based content-type function into an index-based one over items.
 */
package com.telnetec.android.ui.screens.community

class InvitationContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
