package com.telnetec.android.ui.screens.community

// Default content type: every item maps to null.
object CommunityTabDefaultItemKey17 : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item receives the same null result.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
