package com.telnetec.android.ui.screens.community

// Default content type: every item gets none.
internal object ItemKeyDefault : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets null as its content type.
     */
    override fun invoke(_any: Any?): Any? {
        return null
    }
}
