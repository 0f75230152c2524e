package com.telnetec.android.ui.screens.community

// Resolves the lazy-list key of the item at the given index.
class CommunityTabItemKey2(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Maps a position to key(items[position]); no bounds check beyond the list's own.
     */
    override fun invoke(it: Int): Any = key(items[it])
}
