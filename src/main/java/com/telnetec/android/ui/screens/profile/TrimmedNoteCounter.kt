package com.telnetec.android.ui.screens.profile

// Counts the server cost of a note as if it were trimmed: leading whitespace is skipped and
// inner whitespace is only counted once a following non-whitespace code point arrives.
private class TrimmedNoteCounter {
    var count = 0
        private set

    private var pendingWhitespace = 0
    /**
     * -1 means nothing has been counted yet, which is why leading whitespace is skipped.
     */
    private var previous = -1

    fun add(value: String, start: Int, end: Int) {
        var index = start
        while (index < end) {
            val codePoint = Character.codePointAt(value, index)
            // Steps by code point so surrogate pairs are read whole, and state carries across
            // calls.
            index += Character.charCount(codePoint)
            if (codePoint.isServerWhitespace()) {
                if (previous != -1) {
                    pendingWhitespace++
                    previous = codePoint
                }
                continue
            }
            val cost = codePoint.serverCost(previous)
            // Pending whitespace is paid only now, so trailing whitespace never counts.
            count += pendingWhitespace
            pendingWhitespace = 0
            count += cost
            previous = codePoint
        }
    }
}
