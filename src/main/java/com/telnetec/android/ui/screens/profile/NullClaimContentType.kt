package com.telnetec.android.ui.screens.profile

/** Default content type for claim list items: always null. */
internal object NullClaimContentType : Function1<Any?, Void?> {
    /**
     * Ignores its argument, so all claims share the null content type.
     */
    override fun invoke(p1: Any?): Void? = null
}
