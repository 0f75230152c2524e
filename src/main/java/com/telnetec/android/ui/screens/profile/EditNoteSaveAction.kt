/*
 * Saves the trimmed text through the callback, passing null when it is blank, and then clears the
 * saving flag.
 */
package com.telnetec.android.ui.screens.profile

import androidx.compose.runtime.MutableState

private class EditNoteSaveAction(
  private val onSave: suspend (String?) -> Boolean,
  private val textState: MutableState<String>,
  private val failedState: MutableState<Boolean>,
  private val isSavingState: MutableState<Boolean>,
) {
  suspend operator fun invoke() {
    val trimmed = textState.value.trim()
    val saved = onSave(trimmed.ifEmpty { null })
    // False from onSave marks failure; true clears it.
    failedState.value = !saved
    isSavingState.value = false
  }
}
