package com.telnetec.android.data.model

/**
 * What to send for one field of an entry's delivery area. This makes every
 * send state explicit at the type level.
 */
sealed class AreaChange<out T> {
    /** Send this value. */
    data class Set<T>(val value: T) : AreaChange<T>()

    /** Leave the saved value untouched: omit the field from the payload. */
    data object Unchanged : AreaChange<Nothing>()

    /** Send an explicit clear. */
    data object Clear : AreaChange<Nothing>()
}
