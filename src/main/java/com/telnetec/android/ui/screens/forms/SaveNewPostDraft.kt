/*
 * Saves a post draft under DraftKey.NEW_POST, the key submitNewPost deletes once a post is
 * created.
 */
package com.telnetec.android.ui.screens.forms

import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.DraftKey
import com.telnetec.android.data.PostDraft

internal suspend fun saveNewPostDraft(draft: PostDraft) =
    ServiceLocator.draftStorage.saveDraft(draft, DraftKey.NEW_POST)
