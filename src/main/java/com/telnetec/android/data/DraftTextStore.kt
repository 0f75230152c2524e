/*
 * Key-value text storage behind ChatDrafts; textKeys lists every stored key for prefix-based
 * clearing.
 */
package com.telnetec.android.data

interface DraftTextStore {
    fun text(key: String): String?
    fun putText(key: String, text: String)
    fun removeText(key: String)
    fun textKeys(): Set<String>
}
