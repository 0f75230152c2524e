package com.telnetec.android.ui.screens.community

// Resolves the content type of the item at the given index.
class CommunityTabItemContentType19(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Passes a null contentType result through; invalid indices throw.
     */
    override fun invoke(it: Int): Any? = contentType(items[it])
}
