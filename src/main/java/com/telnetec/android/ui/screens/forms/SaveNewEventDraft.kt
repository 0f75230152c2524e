/*
 * Stores an event draft in shared draft storage under the fixed new-event key.
 */
package com.telnetec.android.ui.screens.forms

import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.DraftKey
import com.telnetec.android.data.EventDraft

/** Save new event draft. */
internal suspend fun saveNewEventDraft(draft: EventDraft) {
    ServiceLocator.draftStorage.saveDraft(draft, DraftKey.NEW_EVENT)
}
