/*
 * Returns null for every item, so no content type is given.
 */
package com.telnetec.android.ui.screens.community

object NullContentTypeLookup : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
