package com.telnetec.android.ui.screens.community

// Maps an item index to the key of the item at that index.
internal class ItemKeyFunction(
    val f : (Any?) -> Any?,
    val items: List<Any?>) : (Int) -> Any? {
    /**
     * index must be within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? {
        return f(items[ index])
    }
}
