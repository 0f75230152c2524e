package com.telnetec.android.ui.screens.community

import com.telnetec.android.data.remote.ApiException

/** Maximum length of group text fields, in Unicode code points. */
const val GROUP_TEXT_MAX_CODE_POINTS = 255

/** Truncates to at most [max] Unicode code points so multibyte text isn't split mid-code-point
 *  (an emoji is usually one point but two UTF-16 chars). */
fun capCodePoints(value: String, max: Int = GROUP_TEXT_MAX_CODE_POINTS): String {
    // Counts code points, so 255 emoji (510 chars) pass unchanged.
    if (value.codePointCount(0, value.length) <= max) return value
    // Char offset after max points; two surrogate-pair emoji with max 1 give 2.
    val end = value.offsetByCodePoints(0, max)
    return value.substring(0, end)
}

/** The group field a too-long validation failure points at, matched by path and by the
 *  "too_long" code (or an "at most" message when there is no code); `null` when none matches. */
fun groupTextLimitField(e: Throwable): GroupTextField? {
    val validation = e as? ApiException.Validation ?: return null
    val errors = validation.errors ?: return null
    return GroupTextField.entries.firstOrNull { field ->
        errors.any {
            // A non-null code decides alone; message text matters only without one.
            it.path == field.path && (it.code?.let { code -> code == "too_long" }
                ?: it.message.contains("at most"))
        }
    }
}
