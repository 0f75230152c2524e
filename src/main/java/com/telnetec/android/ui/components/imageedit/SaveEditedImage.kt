/*
 * Writes the source image with the current rotation and crop values, then ends the saving state
 * and either reports the new Uri or flags the failure.
 */
package com.telnetec.android.ui.components.imageedit

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

// A failed write surfaces as a save error.
internal suspend fun saveEditedImage(
    context: Context,
    source: Uri,
    rotation: MutableState<Int>,
    crop: MutableState<NormalizedCrop>,
    isSaving: MutableState<Boolean>,
    saveFailed: MutableState<Boolean>,
    onApplied: (Uri) -> Unit,
) {
    val result = runCatching {
        ImagePreparer.writeEdited(context, source, rotation.value, crop.value)
    }.getOrNull()
    // Reset before either outcome is handled, so success and failure both leave saving off.
    isSaving.value = false
    if (result != null) {
        onApplied(result)
    } else {
        saveFailed.value = true
    }
}
