package com.telnetec.android.data

/**
 * Tracks which accounts should be asked to choose a home place.
 */
interface HomePlacePromptStore {
    /** User IDs that should be asked to choose a home place. */
    var pendingHomePlaceUserIds: List<String>
}
