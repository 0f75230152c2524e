package com.telnetec.android.ui.screens.forms

import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.DraftKey
import com.telnetec.android.data.ProductDraft

/** Persists the in-progress new-product form to local draft storage. */
internal suspend fun saveNewProductDraft(draft: ProductDraft) {
    // Uses the fixed NEW_PRODUCT key, the same one cleared after a successful create.
    ServiceLocator.draftStorage.saveDraft(draft, DraftKey.NEW_PRODUCT)
}
