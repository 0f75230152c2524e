package com.telnetec.android.data.model

/**
 * Arbitre la demande de position du centre par défaut de la zone.
 *
 * Sonde la permission, la demande au besoin, puis remonte la position. La logique ne connait
 * ni Android ni la carte ; les trois effets sont passés à la construction.
 */
class AreaPositionRequest(
    private val hasPermission: () -> Boolean,
    private val askPermission: () -> Unit,
    private val fetchPosition: () -> Unit
) {
    /** `true` après une réponse sans aucun accord. */
    var refused = false
        private set

    /** Le bouton a été touché : position si la permission est accordée, sinon demande. */
    fun onTap() {
        if (hasPermission()) {
            // Clears an earlier refusal once the permission is present.
            refused = false
            fetchPosition()
        } else {
            // refused stays unchanged until onAnswer reports the outcome.
            askPermission()
        }
    }

    /** Réponse rendue à la boite de dialogue. Un seul accord suffit. */
    fun onAnswer(answer: Map<String, Boolean>) {
        // Any single grant is enough, for example a coarse grant without a fine one. An empty
        // answer counts as a refusal.
        if (answer.values.any { it }) {
            refused = false
            fetchPosition()
        } else {
            refused = true
        }
    }
}
