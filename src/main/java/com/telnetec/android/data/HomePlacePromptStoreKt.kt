@file:JvmName("HomePlacePromptStoreKt")

package com.telnetec.android.data

/** Marks this account as pending for the home place question, moving it to the end of the list. */
fun HomePlacePromptStore.rememberHomePlaceQuestion(userId: String) {
    // Minus drops only the first match, so the list stays free of duplicates only if it already
    // was.
    pendingHomePlaceUserIds = pendingHomePlaceUserIds - userId + userId
}

/** Stops asking this account the home place question. */
fun HomePlacePromptStore.stopAskingHomePlaceQuestion(userId: String) {
    // An unknown ID leaves the list unchanged.
    pendingHomePlaceUserIds = pendingHomePlaceUserIds - userId
}

/** True when this account is pending and has no home place yet. */
fun HomePlacePromptStore.shouldAskHomePlaceQuestion(userId: String?, hasHomePlace: Boolean): Boolean =
    userId != null && !hasHomePlace && pendingHomePlaceUserIds.contains(userId)
