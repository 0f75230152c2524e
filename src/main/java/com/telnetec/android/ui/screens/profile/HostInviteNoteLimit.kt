package com.telnetec.android.ui.screens.profile

import java.text.BreakIterator

/** Maximum note length the server accepts. */
const val HOST_INVITE_NOTE_MAX = 200

/**
 * Means there is no preceding code point, so a leading variation selector costs one.
 */
private const val NONE = -1

/** Cuts the note at the last grapheme boundary before it exceeds the limit. */
fun capHostInviteNote(value: String): String {
    // Cuts only at grapheme boundaries, so an emoji sequence is kept or dropped as a whole.
    val iterator = BreakIterator.getCharacterInstance()
    iterator.setText(value)
    val counter = TrimmedNoteCounter()
    var end = iterator.next()
    var index = 0
    while (end != BreakIterator.DONE) {
        counter.add(value, index, end)
        // Example: with 200 counted, one more letter makes 201, and the note is cut before that
        // cluster.
        if (counter.count > HOST_INVITE_NOTE_MAX) {
            // The prefix is already over the limit, so no suffix can make it
            // valid.
            return value.substring(0, index)
        }
        index = end
        end = iterator.next()
    }
    return value
}

/** Counts the note the way the server does. */
fun hostInviteNoteLength(value: String): Int =
    TrimmedNoteCounter().apply { add(value, 0, value.length) }.count

/** Incremental counter of the server-side note length. */
private class TrimmedNoteCounter {
    var count = 0
        private set
    private var countingWhitespace = true
    private var sawNonWhitespace = false

    fun add(value: String, startInclusive: Int, endExclusive: Int) {
        // The count never decreases, so once text has pushed it over the limit, the rest of the
        // input is skipped.
        if (!countingWhitespace && count > HOST_INVITE_NOTE_MAX) return

        var index = startInclusive
        var precedingCodePoint = NONE
        while (index < endExclusive) {
            val codePoint = Character.codePointAt(value, index)
            val width = Character.charCount(codePoint)
            // Leading whitespace adds nothing, and a run between or after text adds one. Example:
            // "  a \t b" counts 3.
            if (isServerWhitespace(codePoint)) {
                if (!countingWhitespace) {
                    // A whitespace run after text counts once.
                    if (sawNonWhitespace) count += 1
                    countingWhitespace = true
                }
            } else {
                count += serverCost(codePoint, precedingCodePoint)
                countingWhitespace = false
                sawNonWhitespace = true
            }
            if (!countingWhitespace && count > HOST_INVITE_NOTE_MAX) return

            // Reset on each call, so a variation selector pairs only with a scalar in the same
            // chunk.
            precedingCodePoint = codePoint
            index += width
        }
    }
}

/**
 * A variation selector directly after a scalar that is not itself a variation
 * selector costs nothing; every other scalar costs one.
 */
internal fun serverCost(codePoint: Int, previous: Int): Int =
    if (isVariationSelector(codePoint) && previous != NONE && !isVariationSelector(previous)) 0 else 1

/**
 * Example: U+2764 U+FE0F costs 1, and a second U+FE0F after it costs 1 more.
 */
private fun isVariationSelector(codePoint: Int) = codePoint == 0xFE0E || codePoint == 0xFE0F

/**
 * Explicit list rather than Character.isWhitespace, because it also treats U+00A0, U+202F and
 * U+FEFF as whitespace.
 */
internal fun isServerWhitespace(codePoint: Int): Boolean = when (codePoint) {
    in 0x09..0x0D,
    0x20, 0xA0, 0x1680,
    in 0x2000..0x200A, // EN QUAD through HAIR SPACE
    0x2028, 0x2029,
    0x202F, 0x205F, 0x3000, 0xFEFF -> true
    else -> false
}
