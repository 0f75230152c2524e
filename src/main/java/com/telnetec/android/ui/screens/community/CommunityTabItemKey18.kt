package com.telnetec.android.ui.screens.community

// Resolves the lazy-list key of the item at the given index.
class CommunityTabItemKey18(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Delegates to key on items[it]; an out-of-range index throws.
     */
    override fun invoke(it: Int): Any = key(items[it])
}
