/*
 * Maps an index to the key of the item at that position.
 */
package com.telnetec.android.ui.screens.community

private class ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
