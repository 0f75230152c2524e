/*
 * Defines the grantable event access levels. Each level carries the JSON string Gson uses, plus
 * its UI label and description text.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

/** Access levels that can be granted for an event. */
enum class EventAccessLevel(val rawValue: String) {
    /**
     * Each SerializedName matches rawValue, so Gson and rawValue share one string.
     */
    @SerializedName("view") VIEW("view"),
    @SerializedName("rsvp") RSVP("rsvp"),
    @SerializedName("manage") MANAGE("manage");

    val id: String get() = rawValue

    val displayName: String
        get() = when (this) {
            VIEW -> "View"
            RSVP -> "RSVP"
            MANAGE -> "Manage"
        }

    val description: String
        get() = when (this) {
            VIEW -> "Members can view this event"
            RSVP -> "Members can RSVP to this event"
            MANAGE -> "Members can edit this event"
        }

    /**
     * True only for MANAGE, the single level whose description allows editing.
     */
    val isManageLevel: Boolean
        get() = this == MANAGE
}
