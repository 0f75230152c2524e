/*
 * Implements DraftTextStore with a plain map keyed by draft key, so texts last only as long as
 * this instance.
 */
package com.telnetec.android.data

/** Keeps draft texts in memory only. */
class InMemoryDraftTextStore : DraftTextStore {
    private val texts = mutableMapOf<String, String>()

    override fun text(key: String): String? = texts[key]

    override fun putText(key: String, text: String) {
        texts[key] = text
    }

    override fun removeText(key: String) {
        texts -= key
    }

    /**
     * Returns a copy, so callers may remove texts while iterating the keys.
     */
    override fun textKeys(): Set<String> = texts.keys.toSet()
}
