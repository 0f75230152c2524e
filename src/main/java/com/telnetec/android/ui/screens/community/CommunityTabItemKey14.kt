package com.telnetec.android.ui.screens.community

// Resolves the lazy-list key of the item at the given index.
class CommunityTabItemKey14(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An index outside items throws; key is applied to that element.
     */
    override fun invoke(it: Int): Any = key(items[it])
}
