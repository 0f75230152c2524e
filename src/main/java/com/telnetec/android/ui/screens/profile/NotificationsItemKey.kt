/*
 * Turns a per-notification key function into an index lookup over the given list; out-of-range
 * indexes throw.
 */
package com.telnetec.android.ui.screens.profile

import com.telnetec.android.data.model.APINotification

private class NotificationsItemKey(
    private val key: (APINotification) -> Any,
    private val items: List<APINotification>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
