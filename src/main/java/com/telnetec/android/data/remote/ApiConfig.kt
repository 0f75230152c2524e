/*
 * Holds a reassignable base URL; the API root appends /api on each read.
 */
package com.telnetec.android.data.remote

object ApiConfig {
    var baseUrl: String = "https://api.service.example"
    val apiBaseUrl: String get() = "$baseUrl/api"
}
