/*
 * Adapts key, which takes an item, into a function taking a position in items.
 */
package com.telnetec.android.ui.screens.community

internal class ItemKeyLambda3(
    private val key: Function1<in @ParameterName(name = "item") Any?, Any?>,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws before key is called.
        return key.invoke(items[index])
    }
}
