package com.telnetec.android.ui.screens.community

// Maps an item index to the content type of the item at that index.
internal class ItemContentTypeFunction(
    val contentType : (Any?) -> Any?,
    val items: List<Any?>) : (Int) -> Any? {
    /**
     * Passes the item at index to contentType; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[ index])
    }
}
