package com.telnetec.android.data

import java.text.Normalizer

/**
 * Folds text for accent-insensitive search: accented Latin letters map to their
 * ASCII base letters, a few ligatures and sharp s expand to two letters, and
 * curly single quotes become a plain apostrophe.
 */
object SearchText {

    private val SINGLE: Map<Char, Char> = buildMap {
        // Latin-1 Supplement + Latin Extended-A: strip combining marks via NFD.
        val mark = Regex("\\p{M}")
        for (code in 0xC0..0x17F) {
            val char = code.toChar()
            val decomposed = mark.replace(Normalizer.normalize(char.toString(), Normalizer.Form.NFD), "")
            // Only accept a mark-stripped result that is one letter and differs from the original,
            // e.g. 'é' → "e". Characters NFD leaves unchanged, like 'æ', are skipped here.
            if (decomposed.length == 1 && decomposed[0] != char) {
                val base = decomposed[0]
                if (base in 'A'..'Z' || base in 'a'..'z') put(char, base)
            }
        }
        // Latin chars NFD can't decompose to a single ASCII letter.
        putAll(listOf('ø' to 'o', 'Ø' to 'O', 'đ' to 'd', 'Đ' to 'D', 'ł' to 'l', 'Ł' to 'L', 'ı' to 'i'))
        put('’', '\'')
        put('‘', '\'')
    }

    // 1→2 expansions and ligatures that stripping combining marks can't handle.
    private val MULTI = listOf(
        "ß" to "ss", "ẞ" to "ss",
        "æ" to "ae", "Æ" to "AE",
        "œ" to "oe", "Œ" to "OE",
    )

    private val SEPARATORS = Regex(
        "[\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF,;]+",
    )
    private val HAS_LETTER_OR_DIGIT = Regex("[\\p{L}\\p{N}]")

    /** Fold a string for matching; null/empty → "". Leaves case to the caller. */
    fun fold(text: String?): String {
        if (text.isNullOrEmpty()) return ""
        val sb = StringBuilder(text.length)
        for (ch in text) sb.append(SINGLE[ch] ?: ch)
        var result = sb.toString()
        // Runs after the per-character pass, so the result can be longer than the input, e.g.
        // "Straße" → "Strasse".
        for ((from, to) in MULTI) result = result.replace(from, to)
        return result
    }

    /**
     * Split a raw query into distinct, folded, lowercased words. Whitespace,
     * commas and semicolons separate words; pieces without any letter or digit
     * are dropped, so separator runs (`"  ,, ;  "`) yield no words.
     */
    fun words(query: String): List<String> {
        val folded = fold(query).lowercase()
        val seen = mutableSetOf<String>()
        val out = mutableListOf<String>()
        for (word in SEPARATORS.split(folded)) {
            // seen.add is false for a repeat, so only the first copy is kept and query order is
            // preserved.
            if (HAS_LETTER_OR_DIGIT.containsMatchIn(word) && seen.add(word)) {
                out.add(word)
            }
        }
        return out
    }

    /** Whether every word appears, case/accent-folded, in at least one field. */
    fun matches(words: List<String>, fields: List<String?>): Boolean {
        // An empty query matches nothing rather than everything.
        if (words.isEmpty()) return false
        val haystacks = fields.filterNotNull().map { fold(it).lowercase() }
        // This is a substring test, and different words may hit different fields, e.g. "ber"
        // matches "Berlin".
        return words.all { word -> haystacks.any { it.contains(word) } }
    }
}
