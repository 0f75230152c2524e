/*
 * Gives every item the same null content type.
 */
package com.telnetec.android.ui.screens.community

object CommunityTabNullContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
