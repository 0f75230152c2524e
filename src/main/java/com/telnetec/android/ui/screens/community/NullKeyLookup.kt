/*
 * Ignores its argument and always yields null, so no key results.
 */
package com.telnetec.android.ui.screens.community

object NullKeyLookup : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
