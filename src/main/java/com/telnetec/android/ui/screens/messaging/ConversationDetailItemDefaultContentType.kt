/*
 * Content-type function that returns null for any item it gets.
 */
package com.telnetec.android.ui.screens.messaging

private class ConversationDetailItemDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
