/*
 * Stores an unsaved new-location draft under the fixed NEW_LOCATION key, which submitNewLocation
 * deletes once it succeeds.
 */
package com.telnetec.android.ui.screens.forms

import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.DraftKey
import com.telnetec.android.data.LocationDraft

internal suspend fun saveNewLocationDraft(draft: LocationDraft) {
    ServiceLocator.draftStorage.saveDraft(draft, DraftKey.NEW_LOCATION)
}
