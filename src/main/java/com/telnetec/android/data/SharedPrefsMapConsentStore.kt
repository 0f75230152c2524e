package com.telnetec.android.data

import android.content.Context
import android.content.SharedPreferences

/**
 * [MapConsentStore] backed by SharedPreferences (a separate file from [SessionManager]'s
 * "telnetec"). Reads use `getString`; `write` commits synchronously so a `true`
 * return value means the value was persisted.
 */
internal class SharedPrefsMapConsentStore(context: Context) : MapConsentStore {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("telnetec_map_consent", Context.MODE_PRIVATE)

    /**
     * Returns null until the first successful write.
     */
    override fun read(): String? = prefs.getString(KEY, null)

    /**
     * commit() blocks until the disk write finishes and returns false if it failed.
     */
    override fun write(value: String): Boolean =
        prefs.edit().putString(KEY, value).commit()

    private companion object {
        const val KEY = "choice"
    }
}
