/*
 * Maps an index to the content type of the item at that position.
 */
package com.telnetec.android.ui.screens.community

private class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
