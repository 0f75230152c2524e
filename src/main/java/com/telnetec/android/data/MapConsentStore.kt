package com.telnetec.android.data

/**
 * Stockage synchrone du choix de consentement.
 */
interface MapConsentStore {
    /** Valeur stockée, brute, ou `null` si aucune. */
    fun read(): String?
    /** Persiste la valeur. `false` si l'écriture a échoué. */
    fun write(value: String): Boolean
}
