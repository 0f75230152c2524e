/*
 * Turns a per-item content-type function into one that takes an index into items.
 */
package com.telnetec.android.ui.screens.profile

private class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
