package com.telnetec.android.data.remote

import java.net.URLEncoder

/**
 * Pairs with null values are dropped, and keys are not encoded.
 */
fun buildEndpoint(path: String, params: List<Pair<String, String?>>): String {
    val qs = params
        .filter { it.second != null }
        .joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
    return if (qs.isEmpty()) path else "$path?$qs"
}
