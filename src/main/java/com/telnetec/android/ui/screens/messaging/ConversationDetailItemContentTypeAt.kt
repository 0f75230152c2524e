/*
 * Returns the content type of the item at an index; out-of-range indexes throw.
 */
package com.telnetec.android.ui.screens.messaging

private class ConversationDetailItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
