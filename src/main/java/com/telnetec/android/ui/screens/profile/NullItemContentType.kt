/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.telnetec.android.ui.screens.profile

internal object NullItemContentType : Function1<Any?, Void?> {
    override fun invoke(p1: Any?): Void? = null
}
