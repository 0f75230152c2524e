package com.telnetec.android.data.remote

/**
 * Resolves a string resource by id, formatted with [args].
 */
fun interface StringLookup {
    /**
     * Args fill the resource's format placeholders, for example a field's maximum length.
     */
    fun get(id: Int, vararg args: Any): String
}
