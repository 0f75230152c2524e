package com.telnetec.android.ui.screens.community

/** Default content type for lazy list items: always null. */
private object DefaultItemKey : (Any?) -> Any? {
    /**
     * Stateless object, so all callers share one instance; the argument is ignored.
     */
    override fun invoke(it: Any?): Any? = null
}
