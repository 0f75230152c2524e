/*
 * Chat type whose rawValue becomes part of each chat draft key.
 */
package com.telnetec.android.data

enum class ChatKind(val rawValue: String) {
    DIRECT("direct"),
    GROUP("group"),
}
