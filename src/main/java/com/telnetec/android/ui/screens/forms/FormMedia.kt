/*
 * Builds the media part of an entity form and moves its files to the server. MediaSection keeps a
 * shared SnapshotStateList of FormMediaItem. Each row changes it through index-based callbacks,
 * and the image editor writes back by item id. On submit, uploadPendingMedia runs first and fills
 * uploadedMediaId for each picked file. saveFormMediaChanges then compares the original and
 * current lists by those ids to unlink, link, relink and rewrite credits, and
 * mediaAttachFailedMessage turns the failures it collects into one text.
 */
package com.telnetec.android.ui.screens.forms

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.MediaType
import com.telnetec.android.ui.components.RemoteImage
import com.telnetec.android.ui.components.imageedit.ImageEditorDialog
import com.telnetec.android.ui.components.imageedit.ImagePreparer
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecPrimary
import java.io.IOException
import java.util.UUID

// ── Media section ──

/**
 * The media list of a form: pick images or videos, mark the primary one, reorder, crop a picked
 * image in the [ImageEditorDialog], set credits, remove. Files are uploaded on submit.
 */
@Composable
fun MediaSection(
    mediaItems: SnapshotStateList<FormMediaItem>,
    caption: String,
) {
    val context = LocalContext.current
    // Id of the picked image open in the editor, if any.
    var editingId by remember { mutableStateOf<String?>(null) }
    // The picker hands back null when the user backs out, and then nothing is added.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // A MIME type starting with video/ makes a video; any other type, or no type from the
            // resolver, is treated as an image.
            val type = if (context.contentResolver.getType(uri)?.startsWith("video/") == true) {
                MediaType.VIDEO
            } else {
                MediaType.IMAGE
            }
            // The first item added to an empty list becomes the primary one.
            mediaItems.add(FormMediaItem.fromUri(uri, type, isPrimary = mediaItems.none { it.isPrimary }))
        }
    }

    SectionTitle(stringResource(R.string.form_media))
    FieldCaption(caption)
    // Only the singular or plural wording is chosen here; no count is passed into the string.
    if (mediaItems.isNotEmpty()) {
        Text(
            text = stringResource(
                if (mediaItems.size == 1) R.string.form_media_item_count_one else R.string.form_media_item_count_other,
            ),
            modifier = Modifier.padding(bottom = 6.dp),
            color = Color.White.copy(alpha = 0.6f),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Each callback captures this pass's index, and because the list is snapshot state, every
    // change recomposes the rows with fresh indices. onMove removes the item and reinserts it
    // delta places away. The row offers -1 only above index 0 and +1 only below lastIndex, so the
    // target stays inside the shortened list. For example, moving index 2 down in five items
    // removes it and inserts it at 3.
    mediaItems.forEachIndexed { index, item ->
        MediaItemRow(
            item = item,
            canMoveUp = index > 0,
            canMoveDown = index < mediaItems.lastIndex,
            onChange = { changed -> mediaItems[index] = changed },
            onSetPrimary = {
                // Exactly one primary: every other item loses the flag.
                mediaItems.indices.forEach { i -> mediaItems[i] = mediaItems[i].copy(isPrimary = i == index) }
            },
            onMove = { delta -> mediaItems.add(index + delta, mediaItems.removeAt(index)) },
            onEdit = { editingId = item.id },
            onRemove = {
                mediaItems.removeAt(index)
                // A removed primary passes the flag to the first remaining item.
                if (item.isPrimary && mediaItems.isNotEmpty()) mediaItems[0] = mediaItems[0].copy(isPrimary = true)
            },
        )
    }
    Text(
        text = stringResource(R.string.form_credit_rights_notice),
        modifier = Modifier.padding(vertical = 6.dp),
        color = Color.White.copy(alpha = 0.5f),
        style = MaterialTheme.typography.bodySmall,
    )
    // One request covers both images and videos.
    OutlinedButton(
        onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Icon(Icons.Default.AddPhotoAlternate, contentDescription = null, tint = TelneTecPrimary)
        Text(stringResource(R.string.form_add_media), modifier = Modifier.padding(start = 8.dp), color = TelneTecPrimary)
    }

    // The editor is tied to the item's id, not its index, so it still finds the item after a
    // reorder. If the item was removed meanwhile, firstOrNull yields null and the dialog
    // disappears.
    val editing = mediaItems.firstOrNull { it.id == editingId }
    val editingUri = editing?.localUri
    // The local val lets the nullable localUri be passed as non-null. On apply, the edited Uri
    // replaces localUri at the item's current position, found again by id; a negative index means
    // the item was removed, and the edit is dropped.
    if (editing != null && editingUri != null) {
        ImageEditorDialog(
            source = editingUri,
            onApplied = { edited ->
                val i = mediaItems.indexOfFirst { it.id == editing.id }
                if (i >= 0) mediaItems[i] = mediaItems[i].copy(localUri = edited)
                editingId = null
            },
            onDismiss = { editingId = null },
        )
    }
}

/**
 * Draws one row of the media list: thumbnail, type and primary label, star, move arrows, edit and
 * remove buttons, any upload error, then the two credit fields. It holds no state of its own, and
 * every change goes out through its callbacks.
 */
@Composable
private fun MediaItemRow(
    item: FormMediaItem,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onChange: (FormMediaItem) -> Unit,
    onSetPrimary: () -> Unit,
    onMove: (Int) -> Unit,
    onEdit: () -> Unit,
    onRemove: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White.copy(alpha = 0.05f))
            .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(10.dp))
            .padding(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)).background(Color.Black),
                contentAlignment = Alignment.Center,
            ) {
                // Order matters here. A video always shows the camera icon, even with a local
                // file. Only images use the local file, and an item with neither falls back to the
                // saved media.
                when {
                    item.type == MediaType.VIDEO ->
                        Icon(Icons.Default.Videocam, contentDescription = null, tint = Color.White.copy(alpha = 0.7f))
                    item.localUri != null -> AsyncImage(
                        model = item.localUri,
                        contentDescription = null,
                        modifier = Modifier.size(64.dp),
                        contentScale = ContentScale.Crop,
                    )
                    else -> RemoteImage(url = item.existingMedia?.id, modifier = Modifier.size(64.dp))
                }
                // Because it is drawn inside the same Box, the spinner sits on top of the
                // thumbnail while the upload runs.
                if (item.isUploading) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = TelneTecPrimary, strokeWidth = 2.dp)
                }
            }
            Column(modifier = Modifier.weight(1f).padding(start = 8.dp)) {
                Text(
                    text = stringResource(
                        if (item.type == MediaType.VIDEO) R.string.form_media_type_video else R.string.form_media_type_image,
                    ),
                    color = Color.White,
                )
                Text(
                    text = stringResource(if (item.isPrimary) R.string.form_primary else R.string.form_set_as_primary),
                    color = if (item.isPrimary) TelneTecPrimary else Color.White.copy(alpha = 0.5f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The button is disabled on the current primary, so onSetPrimary only runs for an item
            // that is not primary yet.
            IconButton(onClick = onSetPrimary, enabled = !item.isPrimary) {
                Icon(
                    if (item.isPrimary) Icons.Default.Star else Icons.Default.StarBorder,
                    contentDescription = stringResource(R.string.form_set_as_primary),
                    tint = if (item.isPrimary) TelneTecPrimary else Color.White.copy(alpha = 0.7f),
                )
            }
            // The arrows are hidden at the ends of the list, and MediaSection relies on this to
            // keep index + delta in range.
            if (canMoveUp) {
                IconButton(onClick = { onMove(-1) }) {
                    Icon(Icons.Default.KeyboardArrowUp, contentDescription = stringResource(R.string.form_move_up), tint = Color.White.copy(alpha = 0.7f))
                }
            }
            if (canMoveDown) {
                IconButton(onClick = { onMove(1) }) {
                    Icon(Icons.Default.KeyboardArrowDown, contentDescription = stringResource(R.string.form_move_down), tint = Color.White.copy(alpha = 0.7f))
                }
            }
            // Only a picked image that is not uploaded yet can be cropped or turned.
            if (item.localUri != null && item.uploadedMediaId == null && item.type == MediaType.IMAGE) {
                IconButton(onClick = onEdit, content = formCommonImageEditorIcon)
            }
            IconButton(onClick = onRemove, content = formCommonRemoveIcon)
        }
        // uploadPendingMedia sets this when this item's upload fails.
        item.uploadError?.let {
            Text(it, color = TelneTecError, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(6.dp))
        // Each keystroke replaces the whole item through onChange with a copy holding the new
        // text; trimming happens only at upload and save.
        CreditField(
            label = stringResource(R.string.form_credit_name),
            value = item.creditName,
            onValueChange = { onChange(item.copy(creditName = it)) },
        )
        CreditField(
            label = stringResource(R.string.form_credit_url),
            value = item.creditUrl,
            onValueChange = { onChange(item.copy(creditUrl = it)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        )
        // Only a warning is shown; nothing here stops the form.
        if (item.creditUrlWithoutName) {
            Text(
                text = stringResource(R.string.form_credit_url_needs_name),
                color = TelneTecError,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun CreditField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    // The label serves as a placeholder, so it disappears once text is typed.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        placeholder = { Text(label, color = Color.White.copy(alpha = 0.4f), style = MaterialTheme.typography.bodySmall) },
        singleLine = true,
        textStyle = MaterialTheme.typography.bodySmall,
        keyboardOptions = keyboardOptions,
        shape = RoundedCornerShape(8.dp),
        colors = formFieldColors(),
    )
}

// ── Upload and save ──

/**
 * Uploads every picked file of [items] that has no media id yet (`POST /media`, multipart) and
 * puts the uploaded copy in its place. The media is named after [subjectName] and carries the
 * item's credits. The first failure is marked on its item and thrown, so nothing is created with
 * files missing.
 */
internal suspend fun uploadPendingMedia(
    items: MutableList<FormMediaItem>,
    context: Context,
    subjectType: String,
    subjectName: String,
) {
    // The loop walks by index so each item can be replaced in place with a copy.
    for (index in items.indices) {
        val item = items[index]
        // Saved media without a local file are skipped. So are files that already have an id, for
        // example on a retry after an earlier failure, so they are not uploaded twice.
        val uri = item.localUri ?: continue
        if (item.uploadedMediaId != null) continue
        // Marking the item before reading clears any old error and turns on the row's spinner.
        items[index] = item.copy(isUploading = true, uploadError = null)
        try {
            val file = readForUpload(context, uri, item.type)
            // The file name is the subject type, a random UUID and the extension; for example,
            // subjectType x and extension jpg give x_<uuid>.jpg. A blank name or blank credits are
            // sent as null.
            val media = ServiceLocator.mediaService.createMedia(
                fileData = file.bytes,
                fileName = "${subjectType}_${UUID.randomUUID()}.${file.extension}",
                mimeType = file.mimeType,
                type = item.type,
                name = subjectName.trim().ifEmpty { null },
                creditName = item.creditName.trim().ifEmpty { null },
                creditUrl = item.creditUrl.trim().ifEmpty { null },
            )
            // This reads items[index] again instead of item, so the copy keeps the state set
            // above.
            items[index] = items[index].copy(uploadedMediaId = media.id, isUploading = false)
        } catch (e: Exception) {
            // errorMessage gets the read-failure text as its fallback.
            items[index] = items[index].copy(
                isUploading = false,
                uploadError = errorMessage(e, context.getString(R.string.form_error_read_media_file)),
            )
            // Rethrowing stops the loop. Later items keep their state, and items uploaded earlier
            // keep their ids for the next try.
            throw e
        }
    }
}

/**
 * The bytes of a picked file: images go through [ImagePreparer.bytesForUpload], videos are sent
 * as they are. A file that can't be read throws an [IOException] with the text to show.
 */
private fun readForUpload(context: Context, uri: Uri, type: MediaType): ImagePreparer.Prepared {
    // The type may be null: images pass it to ImagePreparer, and videos fall back below.
    val mimeType = context.contentResolver.getType(uri)
    try {
        if (type == MediaType.IMAGE) return ImagePreparer.bytesForUpload(context, uri, mimeType)
        // The whole video is read into memory. A null stream from the resolver becomes an
        // IOException so it reaches the same catch.
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IOException()
        val videoType = mimeType ?: "video/mp4"
        // If MimeTypeMap doesn't know the type, the extension falls back to mp4 while the MIME
        // type itself is kept.
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(videoType) ?: "mp4"
        return ImagePreparer.Prepared(bytes, videoType, extension)
    } catch (_: IOException) {
        // The original cause is dropped, so the caller sees only the localized read error.
        // Exceptions other than IOException, including those from image preparation, pass through
        // unchanged.
        throw IOException(context.getString(R.string.form_error_read_media_file))
    }
}

/**
 * Applies the difference between [originalItems] and [currentItems] to a saved entity: removed
 * media are unlinked, new ones linked at their position, existing ones that moved or changed
 * primary are linked again, changed credits are written (`PUT /media/{id}`). Every step is tried;
 * the failures are returned instead of thrown.
 */
internal suspend fun saveFormMediaChanges(
    originalItems: List<FormMediaItem>,
    currentItems: List<FormMediaItem>,
    addMedia: suspend (mediaId: String, isPrimary: Boolean, displayOrder: Int) -> Unit,
    removeMedia: suspend (mediaId: String) -> Unit,
): List<Exception> {
    // Failures are collected in the order the steps run: removals first, then links and credits in
    // list order.
    val failures = mutableListOf<Exception>()
    // Each step is wrapped so that a failing call is recorded and the remaining steps still run.
    suspend fun attempt(step: suspend () -> Unit) {
        try {
            step()
        } catch (e: Exception) {
            failures += e
        }
    }
    // Items without an uploaded id are never linked and take no part in the diff.
    val currentIds = currentItems.mapNotNull { it.uploadedMediaId }.toSet()
    for (original in originalItems) {
        val mediaId = original.uploadedMediaId ?: continue
        // Removals run before any link.
        if (mediaId !in currentIds) attempt { removeMedia(mediaId) }
    }
    currentItems.forEachIndexed { index, item ->
        val mediaId = item.uploadedMediaId ?: return@forEachIndexed
        // Matching is by media id, so moves are found. For example, with original [A, B] and
        // current [B, C], A is removed above, B moved from 1 to 0 and is relinked at 0, and C is
        // new and linked at 1.
        val originalIndex = originalItems.indexOfFirst { it.uploadedMediaId == mediaId }
        if (originalIndex < 0) {
            // displayOrder is the position in currentItems, and items without an id are counted
            // too.
            attempt { addMedia(mediaId, item.isPrimary, index) }
            return@forEachIndexed
        }
        if (originalIndex != index || originalItems[originalIndex].isPrimary != item.isPrimary) {
            // Remove and add share one attempt. If removing fails, the add is skipped and only
            // that failure is recorded. If adding fails, the medium stays unlinked.
            attempt {
                removeMedia(mediaId)
                addMedia(mediaId, item.isPrimary, index)
            }
        }
        // Credits are rewritten even for items relinked above, but only for saved items with
        // edited credits; blank values are sent as null.
        if (item.isExisting && item.creditChanged) {
            attempt {
                ServiceLocator.mediaService.updateMediaCredits(
                    mediaId,
                    item.creditName.trim().ifEmpty { null },
                    item.creditUrl.trim().ifEmpty { null },
                )
            }
        }
    }
    // The list is empty when every step succeeded.
    return failures
}

/**
 * The error for media that could not be attached: the [messageRes] sentence, then the distinct
 * reasons of [failures].
 */
internal fun mediaAttachFailedMessage(
    context: Context,
    failures: List<Exception>,
    messageRes: Int = R.string.form_media_attach_failed,
): String {
    // This entry text is the fallback for a failure that has no message of its own.
    val entry = context.getString(R.string.form_media_attach_failed_entry)
    // distinct drops repeated reasons; for example, three failures with the same message give one
    // line.
    val reasons = failures.map { errorMessage(it, entry) }.distinct()
    // The headline sentence comes first, then one line per reason.
    return (listOf(context.getString(messageRes)) + reasons).joinToString("\n")
}
