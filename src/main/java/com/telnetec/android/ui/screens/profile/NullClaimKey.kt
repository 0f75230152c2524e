package com.telnetec.android.ui.screens.profile

/** Default content type for claim list items: always null. */
internal object NullClaimKey : Function1<Any?, Void?> {
    /**
     * Ignores its argument, so every claim gets the same null value.
     */
    override fun invoke(p1: Any?): Void? = null
}
