package com.telnetec.android.ui.screens.community

// Resolves the lazy-list key of the item at the given index.
class CommunityTabItemKey6(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Lookup by position; items must hold at least it plus one elements.
     */
    override fun invoke(it: Int): Any = key(items[it])
}
