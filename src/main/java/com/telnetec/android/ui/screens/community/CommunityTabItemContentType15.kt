package com.telnetec.android.ui.screens.community

// Resolves the content type of the item at the given index.
class CommunityTabItemContentType15(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * A null from contentType is returned as is; an out-of-range index throws.
     */
    override fun invoke(it: Int): Any? = contentType(items[it])
}
