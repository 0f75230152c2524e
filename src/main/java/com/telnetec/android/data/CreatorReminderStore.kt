/*
 * Persists, per user, the last day a creator reminder was shown, for daily gating.
 */
package com.telnetec.android.data

import java.time.LocalDate

interface CreatorReminderStore {
    fun lastCreatorReminderDay(userId: String): LocalDate?
    fun setLastCreatorReminderDay(userId: String, day: LocalDate)
}
