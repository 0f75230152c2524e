/*
 * Key function returning null for any item, regardless of input.
 */
package com.telnetec.android.ui.screens.community

object ProductNoKey : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
