package com.telnetec.android.ui.screens.map

internal object MapVisibleNullContentType : (Any) -> Any? {
    /**
     * Every item gets the same content type, null, whatever it is.
     */
    override fun invoke(unused: Any): Any? = null
}
