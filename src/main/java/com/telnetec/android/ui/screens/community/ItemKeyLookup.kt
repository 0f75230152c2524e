/*
 * Looks up items[index] and returns the key that key gives it.
 */
package com.telnetec.android.ui.screens.community

class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
