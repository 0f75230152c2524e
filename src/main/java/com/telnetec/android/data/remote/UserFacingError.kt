package com.telnetec.android.data.remote

import com.telnetec.android.R

/**
 * Compared with ApiException.errorCode in loginRefusalMessage.
 */
const val LOGIN_ACCOUNT_DISABLED = "LOGIN_ACCOUNT_DISABLED"
const val LOGIN_REFUSED = "LOGIN_REFUSED"

/** Sentences for a field that is too long, keyed by the field's name. */
private val tooLongSentences = mapOf(
    "display_name" to R.string.profile_display_name_too_long,
    "tagline" to R.string.profile_tagline_too_long,
    "title" to R.string.community_group_title_too_long,
    "tags" to R.string.community_group_tags_too_long
)

/** Network failures and 5xx server responses. */
fun isTechnicalError(e: Throwable): Boolean =
    e is ApiException.Network || (e is ApiException.Server && e.status in 500..599)

/**
 * User-facing message derived from a thrown error for banners.
 *
 * The error's own message passes through unless the error is technical
 * (see [isTechnicalError]) or the message is blank; otherwise [fallback].
 */
fun userFacingMessage(e: Throwable, fallback: String): String {
    // A 503 Server error shows the fallback. A 4xx Server error passes its own message through.
    if (isTechnicalError(e)) return fallback
    return e.message?.takeIf { it.isNotBlank() } ?: fallback
}

/** Extension form of [userFacingMessage], for call sites that read `e.userFacingMessage(...)`. */
@JvmName("userFacingMessageOf")
fun Throwable.userFacingMessage(fallback: String): String = userFacingMessage(this, fallback)

/** Extension form of [isTechnicalError]. */
@JvmName("isTechnicalErrorOf")
fun Throwable.isTechnicalError(): Boolean = isTechnicalError(this)

/** The string resource for a refused login, or `null` if [e] is not one. */
fun loginRefusalMessage(e: Throwable): Int? =
    when ((e as? ApiException)?.errorCode) {
        LOGIN_REFUSED -> R.string.profile_login_refused
        LOGIN_ACCOUNT_DISABLED -> R.string.profile_login_account_disabled
        else -> null
    }

/**
 * The first "too_long" validation error on a known field, as a sentence
 * naming its maximum; `null` if there is none.
 */
fun codedValidationMessage(e: Throwable, strings: StringLookup): String? {
    val errors = (e as? ApiException.Validation)?.errors ?: return null
    for (error in errors) {
        // The field name wins over path when both are set.
        val sentence = tooLongSentences[error.field ?: error.path]
        val max = error.max
        // Entries with another code, an unknown field or no max are skipped. The first match wins.
        if (error.code == "too_long" && sentence != null && max != null) {
            // Max fills the sentence, for example 40 for display_name.
            return strings.get(sentence, max)
        }
    }
    return null
}
