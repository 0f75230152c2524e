/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.telnetec.android.ui.screens.profile

internal object NotificationsNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
