/*
 * Stores all drafts in one private SharedPreferences file. Typed form drafts are saved as Gson
 * JSON under DraftKey names. Plain chat text goes through the DraftTextStore methods. Writes use
 * apply, so they are written to disk asynchronously.
 */
package com.telnetec.android.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

class DraftStorageService(context: Context) : DraftTextStore {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    val gson = Gson()

    fun <T> saveDraft(draft: T, key: DraftKey) {
        prefs.edit().putString(key.rawValue, gson.toJson(draft)).apply()
    }

    fun <T> loadDraft(key: DraftKey, type: Class<T>): T? {
        val jsonString = prefs.getString(key.rawValue, null) ?: return null
        return try {
            gson.fromJson(jsonString, type)
        } catch (_: JsonSyntaxException) {
            null
        }
    }

    inline fun <reified T> loadDraft(key: DraftKey): T? = loadDraft(key, T::class.java)

    fun hasDraft(key: DraftKey): Boolean = prefs.contains(key.rawValue)

    fun deleteDraft(key: DraftKey) {
        prefs.edit().remove(key.rawValue).apply()
    }

    fun deleteAllDrafts() {
        // Removes only the form drafts; chat text keys stay.
        DraftKey.entries.forEach { deleteDraft(it) }
    }

    override fun text(key: String): String? = prefs.getString(key, null)

    override fun putText(key: String, text: String) {
        prefs.edit().putString(key, text).apply()
    }

    override fun removeText(key: String) {
        prefs.edit().remove(key).apply()
    }

    /**
     * Also returns the form draft keys, so callers must filter by prefix.
     */
    override fun textKeys(): Set<String> = prefs.all.keys.toSet()

    companion object {
        private const val PREFS_NAME = "telnetec_drafts"
    }
}
