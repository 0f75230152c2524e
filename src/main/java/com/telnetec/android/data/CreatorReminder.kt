/*
 * Decides how often a creator is reminded that their role is ending, based on the time left before
 * roleExpiresAt. At most 14 days left gives EVERY_USE, and at most 21 days gives DAILY. More time,
 * no expiry or a past expiry gives NONE. shouldShowCreatorReminder then limits DAILY to once per
 * calendar day.
 */
package com.telnetec.android.data

import java.time.Duration
import java.time.Instant
import java.time.LocalDate

/**
 * Unknown or null strings give null, not NONE.
 */
fun parseCreatorReminderLevel(value: String?): CreatorReminderLevel? = when (value) {
    "expired", "none" -> CreatorReminderLevel.NONE
    "daily" -> CreatorReminderLevel.DAILY
    "every_use" -> CreatorReminderLevel.EVERY_USE
    else -> null
}

fun creatorReminderLevel(roleExpiresAt: Instant?, now: Instant): CreatorReminderLevel {
    if (roleExpiresAt == null) return CreatorReminderLevel.NONE
    val remaining = Duration.between(now, roleExpiresAt)
    if (remaining.isNegative || remaining.isZero) return CreatorReminderLevel.NONE
    return when {
        remaining <= EVERY_USE_FROM -> CreatorReminderLevel.EVERY_USE
        remaining <= DAILY_FROM -> CreatorReminderLevel.DAILY
        else -> CreatorReminderLevel.NONE
    }
}

fun shouldShowCreatorReminder(level: CreatorReminderLevel, lastShownDay: LocalDate?, today: LocalDate): Boolean = when (level) {
    CreatorReminderLevel.NONE -> false
    // A null lastShownDay counts as not shown today.
    CreatorReminderLevel.DAILY -> lastShownDay != today
    CreatorReminderLevel.EVERY_USE -> true
}

fun creatorDaysLeft(roleExpiresAt: Instant?, now: Instant): Int? {
    if (roleExpiresAt == null) return null
    val seconds = Duration.between(now, roleExpiresAt).seconds
    if (seconds <= 0) return null
    // Partial days round up, so 90,000 seconds gives 2.
    return ((seconds + SECONDS_PER_DAY - 1) / SECONDS_PER_DAY).toInt()
}

private const val SECONDS_PER_DAY = 86_400L
private val DAILY_FROM: Duration = Duration.ofDays(7L * 3)
private val EVERY_USE_FROM: Duration = Duration.ofDays(7L * 2)
