/*
 * Builds share URLs by joining a fixed base, a path word chosen by Kind and a percent-encoded id.
 */
package com.telnetec.android.ui.components

import kotlin.text.Charsets

/**
 * Builds share URLs of the form `BASE/<kind>/<encoded id>`.
 */
object WebShareLink {
    const val BASE = "https://app.sharehost.example"

    enum class Kind(val path: String) {
        LOCATION("location"),
        EVENT("event"),
        PRODUCT("product"),
        POST("post"),
        GROUP("group"),
    }

    fun url(kind: Kind, id: String): String =
        "$BASE/${kind.path}/${encodeSegment(id)}"

    /**
     * Keeps ASCII letters, digits and -._~ and writes every other UTF-8 byte as uppercase %XX, so
     * "a b/é" becomes a%20b%2F%C3%A9.
     */
    private fun encodeSegment(id: String): String {
        val sb = StringBuilder()
        for (byte in id.toByteArray(Charsets.UTF_8)) {
            // Kotlin bytes are signed, so the mask is needed to turn 0xC3 into 195 instead of -61.
            val c = byte.toInt() and 0xFF
            when {
                c in 0x41..0x5A -> sb.append(c.toChar()) // A-Z
                c in 0x61..0x7A -> sb.append(c.toChar()) // a-z
                c in 0x30..0x39 -> sb.append(c.toChar()) // 0-9
                c.toChar() in "-._~" -> sb.append(c.toChar())
                else -> sb.append('%').append(String.format("%02X", c))
            }
        }
        return sb.toString()
    }
}
