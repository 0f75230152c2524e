package com.telnetec.android.data.model

/** `access` filter of `GET /locations`: places the user may add events to, or manage. */
enum class LocationAccessFilter(val rawValue: String) {
    CREATE_EVENTS("create_events"),
    MANAGE("manage"),
}
