/*
 * Turns ISO-8601 timestamp strings into Instants and renders them as localized date, time,
 * relative and countdown text. Every string-taking function first goes through parseIso, so a
 * blank or unparseable value yields an empty string or null instead of an exception. Absolute
 * formats use the device's default locale and zone, looked up on each call. Relative and
 * remaining-time functions take nowMillis so callers can pin the clock. formatRelativeShort pairs
 * relativeAge with a caller-supplied resource lookup, so this object needs no Context.
 */
package com.telnetec.android.data.model

import com.telnetec.android.R
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.FormatStyle
import java.util.Locale

object DateUtils {
    // Parses ISO-8601 timestamps. Handles values with or without timezone offset.
    fun parseIso(value: String?): Instant? {
        if (value.isNullOrBlank()) return null
        return try {
            // Values that Instant.parse rejects fall through to the offset parser and then the
            // local parser; any other parse failure is caught and gives null.
            Instant.parse(value)
        } catch (_: DateTimeParseException) {
            try {
                OffsetDateTime.parse(value).toInstant()
            } catch (_: DateTimeParseException) {
                try {
                    // A timestamp with no offset at all is taken as UTC, not device-local time.
                    LocalDateTime.parse(value).atZone(ZoneOffset.UTC).toInstant()
                } catch (_: DateTimeParseException) {
                    null
                }
            }
        }
    }

    fun formatIso(instant: Instant): String {
        return DateTimeFormatter.ISO_INSTANT.format(instant)
    }

    /**
     * Locale and zone are read on every call, so changed system settings apply to the next format.
     * The zone is required because an Instant has no calendar fields of its own.
     */
    private fun formatter(style: () -> DateTimeFormatter): DateTimeFormatter {
        return style()
            .withLocale(Locale.getDefault())
            .withZone(ZoneId.systemDefault())
    }

    fun formatDateTime(instant: Instant?): String {
        if (instant == null) return ""
        return formatter { DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT) }
            .format(instant)
    }

    fun formatDateTime(value: String?): String = formatDateTime(parseIso(value))

    fun formatDate(instant: Instant?): String {
        if (instant == null) return ""
        return formatter { DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM) }
            .format(instant)
    }

    fun formatDate(value: String?): String = formatDate(parseIso(value))

    fun formatTime(instant: Instant?): String {
        if (instant == null) return ""
        return formatter { DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT) }
            .format(instant)
    }

    fun formatTime(value: String?): String = formatTime(parseIso(value))

    // Uses the platform's localized relative formatter so wording matches the system.
    fun formatRelative(instant: Instant?): String {
        if (instant == null) return ""
        // MINUTE_IN_MILLIS makes minutes the smallest unit the platform wording uses.
        return android.text.format.DateUtils.getRelativeTimeSpanString(
            instant.toEpochMilli(),
            System.currentTimeMillis(),
            android.text.format.DateUtils.MINUTE_IN_MILLIS
        ).toString()
    }

    fun formatRelative(value: String?): String = formatRelative(parseIso(value))

    // Compact remaining time until the timestamp, e.g. "2d 3h". Returns
    // null when the timestamp is missing or already past.
    fun formatRemainingShort(value: String?, nowMillis: Long = System.currentTimeMillis()): String? {
        val instant = parseIso(value) ?: return null
        // Integer division truncates. For example, 90061 s left gives days 1, hours 1 and minutes
        // 1, so the result is "1d 1h". The largest non-zero unit picks the format, and only the
        // next smaller unit is kept.
        val seconds = (instant.toEpochMilli() - nowMillis) / 1000L
        // Sub-second remainders truncate to 0, so a deadline less than one second away counts as
        // past.
        if (seconds <= 0) return null
        val days = seconds / 86_400
        val hours = (seconds % 86_400) / 3_600
        val minutes = (seconds % 3_600) / 60
        return when {
            days > 0 -> "${days}d ${hours}h"
            hours > 0 -> "${hours}h ${minutes}m"
            minutes > 0 -> "${minutes}m"
            else -> "${seconds}s"
        }
    }

    fun remainingMinutes(value: String?, nowMillis: Long = System.currentTimeMillis()): Long? {
        val instant = parseIso(value) ?: return null
        val millis = instant.toEpochMilli() - nowMillis
        if (millis <= 0L) return null
        // Truncates, so 59 seconds left returns 0 rather than null.
        return millis / 60_000L
    }

    enum class RelativeUnit(val res: Int) {
        NOW(R.string.relative_short_now),
        MINUTES(R.string.relative_short_minutes),
        HOURS(R.string.relative_short_hours),
        DAYS(R.string.relative_short_days),
        WEEKS(R.string.relative_short_weeks)
    }

    fun relativeAge(value: String?, nowMillis: Long = System.currentTimeMillis()): Pair<RelativeUnit, Long>? {
        val instant = parseIso(value) ?: return null
        // Future timestamps give negative seconds and land in NOW. For example, 7200 s ago yields
        // HOURS to 2.
        val seconds = (nowMillis - instant.toEpochMilli()) / 1000L
        return when {
            seconds < 60L -> RelativeUnit.NOW to 0L
            seconds < 3_600L -> RelativeUnit.MINUTES to seconds / 60L
            seconds < 86_400L -> RelativeUnit.HOURS to seconds / 3_600L
            seconds < 604_800L -> RelativeUnit.DAYS to seconds / 86_400L
            else -> RelativeUnit.WEEKS to seconds / 604_800L
        }
    }

    // text maps (resId, amount) to a string, e.g. context.getString(resId, amount).
    fun formatRelativeShort(
        value: String?,
        nowMillis: Long = System.currentTimeMillis(),
        text: (resId: Int, amount: Long) -> String
    ): String {
        val instant = parseIso(value) ?: return ""
        // For timestamps more than a minute in the future show an absolute date.
        if (instant.toEpochMilli() - nowMillis > 60_000L) {
            return formatDate(instant)
        }
        val (unit, amount) = relativeAge(value, nowMillis) ?: return ""
        return text(unit.res, amount)
    }
}
