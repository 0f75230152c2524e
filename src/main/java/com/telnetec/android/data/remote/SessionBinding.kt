package com.telnetec.android.data.remote

/**
 * The token something was bound to when it was made.
 */
class SessionBinding(
    /** The bound token; may be `null`. */
    internal val token: String?,
)
