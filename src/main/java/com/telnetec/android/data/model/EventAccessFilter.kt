/*
 * Lists event access filters, each with its lowercase raw string.
 */
package com.telnetec.android.data.model

enum class EventAccessFilter(val rawValue: String) { VIEW("view"), RSVP("rsvp"), MANAGE("manage") }
