package com.telnetec.android.ui.screens.forms

import android.net.Uri
import com.telnetec.android.data.model.EntityMedia
import com.telnetec.android.data.model.MediaType
import java.util.UUID

/** Local representation of a media item being managed in an edit / create form. */
data class FormMediaItem(
    val id: String,
    /** Non-null for a file the user picked but hasn't been uploaded yet. */
    val localUri: Uri? = null,
    /** Non-null once the file has been uploaded to the backend. */
    val uploadedMediaId: String? = null,
    /** Non-null for items that already exist on the source entity. */
    val existingMedia: EntityMedia? = null,
    val isUploading: Boolean = false,
    val uploadError: String? = null,
    val type: MediaType,
    val isPrimary: Boolean = false,
    val creditName: String = "",
    val creditUrl: String = "",
) {
    val isExisting: Boolean get() = existingMedia != null
    /**
     * Trimmed local credits are compared with the existing media's, where null counts as empty. A
     * new item compares against empty, so any non-blank credit counts as changed.
     */
    val creditChanged: Boolean get() {
        val n = creditName.trim(); val eN = existingMedia?.creditName ?: ""
        val u = creditUrl.trim(); val eU = existingMedia?.creditUrl ?: ""
        return n != eN || u != eU
    }
    val creditUrlWithoutName: Boolean get() = creditUrl.isNotBlank() && creditName.isBlank()

    companion object {
        // A new pick gets a random id because it has no backend id yet. uploadedMediaId stays null
        // until upload.
        fun fromUri(uri: Uri, type: MediaType, isPrimary: Boolean) = FormMediaItem(
            id = UUID.randomUUID().toString(),
            localUri = uri,
            type = type,
            isPrimary = isPrimary,
        )

        // Existing media reuse the backend id as both id and uploadedMediaId, so they already
        // count as uploaded.
        fun fromExisting(media: EntityMedia) = FormMediaItem(
            id = media.id,
            uploadedMediaId = media.id,
            existingMedia = media,
            type = media.type,
            isPrimary = media.isPrimary,
            creditName = media.creditName ?: "",
            creditUrl = media.creditUrl ?: "",
        )
    }
}
