package com.telnetec.android.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Gère le consentement à la carte : le SDK n'est démarré qu'après un
 * consentement explicite. Le choix est lu depuis [store] à la construction.
 */
class MapConsent(
    private val store: MapConsentStore,
    /** Démarre effectivement le SDK de la carte ; appelé au plus une fois. */
    private val startSdk: () -> Unit,
) {
    /**
     * Read once at construction; null or any value other than "GRANTED" or "REFUSED" yields
     * UNKNOWN.
     */
    private val stored: String? = store.read()

    private val _choice = MutableStateFlow(
        when (stored) {
            "GRANTED" -> MapConsentChoice.GRANTED
            "REFUSED" -> MapConsentChoice.REFUSED
            else -> MapConsentChoice.UNKNOWN
        }
    )
    val choice: StateFlow<MapConsentChoice> = _choice.asStateFlow()

    /** Vrai tant qu'un "GRANTED" est enregistré sur le disque. */
    private var yesOnDisk: Boolean = stored == "GRANTED"

    private val _withdrawalNotSaved = MutableStateFlow(false)
    val withdrawalNotSaved: StateFlow<Boolean> = _withdrawalNotSaved.asStateFlow()

    private var sdkStarted: Boolean = false

    fun grant() {
        if (store.write("GRANTED")) {
            // A failed write keeps the previous disk state, which the in-memory grant no longer
            // matches.
            yesOnDisk = true
        }
        // A grant supersedes any unsaved withdrawal, so the flag is cleared even when the write
        // failed.
        _withdrawalNotSaved.value = false
        _choice.value = MapConsentChoice.GRANTED
    }

    /** @return `true` si le refus a été écrit sans erreur. */
    fun refuse(): Boolean {
        // Le refus s'applique immédiatement, même si l'écriture échoue.
        _choice.value = MapConsentChoice.REFUSED
        val written = store.write("REFUSED")
        if (written) {
            yesOnDisk = false
        }
        // Signale le retrait non enregistré lorsqu'un "GRANTED" reste sur le disque.
        _withdrawalNotSaved.value = !written && yesOnDisk
        return written
    }

    /**
     * Démarre le SDK une seule fois, et seulement si le consentement est accordé.
     *
     * @return `true` si le consentement est accordé, `false` sinon.
     */
    @Synchronized
    fun ensureSdk(): Boolean {
        if (_choice.value != MapConsentChoice.GRANTED) return false
        if (!sdkStarted) {
            // sdkStarted is set only after startSdk returns, so a start that throws is retried on
            // the next call.
            startSdk()
            sdkStarted = true
        }
        return true
    }
}
