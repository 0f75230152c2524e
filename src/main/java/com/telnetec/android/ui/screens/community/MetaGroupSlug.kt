/*
 * Two fixed slug strings, compile-time constants inlined at each use.
 */
package com.telnetec.android.ui.screens.community

object MetaGroupSlug {
    const val CONNECT = "connect"
    const val MARKETPLACE = "marketplace"
}
