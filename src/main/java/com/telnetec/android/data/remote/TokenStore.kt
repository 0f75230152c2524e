package com.telnetec.android.data.remote

/**
 * A bearer token plus the identities known to belong to it.
 *
 * By default a store remembers no identities: [knownUser] and [knownProfile]
 * read `null` and ignore writes.
 */
interface TokenStore {
    /**
     * Null means signed out. SessionGate reads and writes it only under its lock.
     */
    var authToken: String?

    /** The user the [authToken] is known to belong to, or null. */
    var knownUser: String?
        get() = null
        set(_) = Unit

    /**
     * The profile id the [authToken] is known to belong to, or null.
     */
    var knownProfile: String?
        get() = null
        set(_) = Unit
}
