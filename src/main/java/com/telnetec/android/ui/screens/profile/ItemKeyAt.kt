/*
 * Turns a per-item key function into a lookup by index into items.
 */
package com.telnetec.android.ui.screens.profile

private class ItemKeyAt(
    private val key: Function1<Any?, Any>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any = key(items[i])
}
