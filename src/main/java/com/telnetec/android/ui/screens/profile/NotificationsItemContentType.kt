/*
 * Turns a per-notification content-type function into an index lookup over a list; out-of-range
 * indexes throw.
 */
package com.telnetec.android.ui.screens.profile

import com.telnetec.android.data.model.APINotification

private class NotificationsItemContentType(
    private val contentType: (APINotification) -> Any?,
    private val items: List<APINotification>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
