/*
 * Returns the key of the item at an index; out-of-range indexes throw.
 */
package com.telnetec.android.ui.screens.messaging

private class ConversationDetailItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
