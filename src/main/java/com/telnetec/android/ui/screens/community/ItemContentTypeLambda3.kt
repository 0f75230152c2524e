/*
 * Adapts contentType, which takes an item, into a function taking a position in items.
 */
package com.telnetec.android.ui.screens.community

internal class ItemContentTypeLambda3(
    private val contentType: Function1<in @ParameterName(name = "item") Any?, Any?>,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws before contentType is called.
        return contentType.invoke(items[index])
    }
}
