/*
 * A one-argument function that ignores its argument and always returns null.
 */
package com.telnetec.android.ui.screens.community

internal class NullKeyLambda : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
