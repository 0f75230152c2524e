package com.telnetec.android.ui.screens.community

// Default content type: every item maps to null.
object CommunityTabDefaultItemKey5 : (Any?) -> Nothing? {
    /**
     * Always null, whatever the item, so no item gets a distinct value.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
