package com.telnetec.android.ui.screens.community

// Resolves the content type of the item at the given index.
class CommunityTabItemContentType3(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Returns contentType of the element at it; an invalid index throws.
     */
    override fun invoke(it: Int): Any? = contentType(items[it])
}
