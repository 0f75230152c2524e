package com.telnetec.android.ui.screens.profile

/**
 * Derives the on-screen title from the note. `null`, empty and
 * whitespace-only notes fall back to [untitled]; any other note is returned
 * unchanged.
 */
fun hostInviteTitle(note: String?, untitled: String): String {
    // Example: "  " gives untitled, and " Party " keeps its spaces.
    return note?.takeIf { it.isNotBlank() } ?: untitled
}
