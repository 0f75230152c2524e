/*
 * How often the creator-role reminder is shown, from never to every use.
 */
package com.telnetec.android.data

enum class CreatorReminderLevel {
    NONE,
    DAILY,
    EVERY_USE,
}
