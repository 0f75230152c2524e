/*
 * Shows a full-screen editor dialog that loads an image upright from a Uri, lets the user turn it
 * in quarter steps and drag a normalized crop box, then writes the edited result. One effect loads
 * the preview on the IO dispatcher. A second effect rotates that preview on the Default dispatcher
 * into a TurnedPreview tagged with its inputs, and only a match for the current base and turn is
 * drawn. Each rotate button changes the rotation and transforms the crop by the same quarter turn.
 * CropArea fits the rotated bitmap, draws the mask and handles, and passes drags to
 * detectCropAreaDrag. Save skips writing when nothing changed; otherwise it calls
 * ImagePreparer.writeEdited off the main thread and either reports the new Uri or shows an error.
 */
package com.telnetec.android.ui.components.imageedit

import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.RotateLeft
import androidx.compose.material.icons.automirrored.filled.RotateRight
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.telnetec.android.R
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecPrimary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Longest edge of the preview bitmap in pixels. */
private const val PREVIEW_EDGE = 1600

/**
 * Holds a rotated bitmap together with the exact base instance, compared by identity, and the
 * normalized turn it was built from, so readers can reject it once either input has moved on.
 */
private data class TurnedPreview(val base: Bitmap, val turn: Int, val bitmap: Bitmap)

/**
 * Full-screen rotate/crop editor working on a preview bitmap. Save writes the
 * edited image and hands it to [onApplied]; an unchanged image just dismisses.
 */
@Composable
fun ImageEditorDialog(
    source: Uri,
    onApplied: (Uri) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    /**
     * A save launched here runs in a scope tied to this composition, so the save is cancelled if
     * the dialog leaves composition.
     */
    val scope = rememberCoroutineScope()

    // Image-specific editor state is keyed by source so a stale rotation/crop
    // can't carry over to another image.
    val preview = remember(source) { mutableStateOf<Bitmap?>(null) }
    val loadFailed = remember(source) { mutableStateOf(false) }
    val rotation = remember(source) { mutableStateOf(0) }
    val crop = remember(source) { mutableStateOf(NormalizedCrop.FULL) }
    /**
     * Unlike the fields above, these two are not keyed by source, so they keep their values if the
     * source changes.
     */
    val saving = remember { mutableStateOf(false) }
    val saveFailed = remember { mutableStateOf(false) }

    /**
     * Restarts on each new source. A null result from loadUprightBitmap marks the load as failed,
     * and a successful load clears that flag.
     */
    LaunchedEffect(source) {
        val bitmap = withContext(Dispatchers.IO) { loadUprightBitmap(context, source) }
        preview.value = bitmap
        loadFailed.value = bitmap == null
    }

    // Rotate the preview once per (preview, rotation) off the main thread.
    // Stored with its inputs so a changed source/rotation can never pair with
    // a stale image.
    val turned = remember(source) { mutableStateOf<TurnedPreview?>(null) }
    val base = preview.value
    val turn = rotation.value
    /**
     * Keyed on the raw rotation value, so every button press restarts this effect and cancels any
     * rotation still in progress. The effect then reads the current state rather than captured
     * values.
     */
    LaunchedEffect(base, turn) {
        val loaded = preview.value ?: return@LaunchedEffect
        val normalized = ImageEditMath.normalizeRotation(rotation.value)
        // Skips rebuilding when the stored result already matches this base instance and
        // normalized turn.
        if (turned.value?.let { it.turn == normalized && it.base === loaded } == true) {
            return@LaunchedEffect
        }
        // runCatching turns any Throwable from building the bitmap, including an out-of-memory
        // error, into null.
        val rotatedPreview = withContext(Dispatchers.Default) {
            runCatching { rotatedPreview(loaded, normalized) }.getOrNull()
        }
        if (rotatedPreview == null) {
            // A failed rotation shows the same message as a failed load. Only the load effect
            // clears this flag, and it runs again only when the source changes.
            loadFailed.value = true
        } else {
            turned.value = TurnedPreview(loaded, normalized, rotatedPreview)
        }
    }
    /**
     * Shows a stored result only if it matches both the current base and the current normalized
     * turn. Between a press and the finished rotation this yields null, so a spinner appears
     * instead of the old orientation.
     */
    val rotated = turned.value?.takeIf {
        it.base === base && it.turn == ImageEditMath.normalizeRotation(rotation.value)
    }?.bitmap

    // Controls are enabled once a rotated preview exists and no save is running.
    val ready = turned.value != null && !saving.value

    /**
     * Back presses and outside taps are ignored while saving. Turning off the platform default
     * width lets the Column below fill the whole screen.
     */
    Dialog(
        onDismissRequest = { if (!saving.value) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .statusBarsPadding()
                .navigationBarsPadding(),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel is disabled during a save, matching the dismiss guard above.
                TextButton(onClick = onDismiss, enabled = !saving.value) {
                    Text(stringResource(R.string.action_cancel), color = Color.White)
                }
                Text(
                    text = stringResource(R.string.image_editor_title),
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                TextButton(
                    onClick = {
                        if (ImageEditMath.normalizeRotation(rotation.value) == 0 && crop.value.isFull) {
                            onDismiss()
                            return@TextButton
                        }
                        saving.value = true
                        saveFailed.value = false
                        scope.launch {
                            // The raw rotation and the crop are read when the coroutine runs, and
                            // the write happens off the main thread. A null result means the write
                            // failed.
                            val result = withContext(Dispatchers.IO) {
                                ImagePreparer.writeEdited(
                                    context = context,
                                    source = source,
                                    rotation = rotation.value,
                                    crop = crop.value,
                                )
                            }
                            if (result != null) {
                                // On success saving stays true, so the controls remain disabled
                                // until the caller removes the dialog.
                                onApplied(result)
                            } else {
                                saving.value = false
                                saveFailed.value = true
                            }
                        }
                    },
                    enabled = ready,
                ) {
                    Text(
                        stringResource(R.string.action_save),
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(16.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The order sets priority: a load or rotation failure comes first, then the
                // spinner while no matching preview exists, then the crop editor.
                when {
                    loadFailed.value -> Text(
                        text = stringResource(R.string.image_editor_load_failed),
                        color = TelneTecError,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    rotated == null -> CircularProgressIndicator(color = TelneTecPrimary)
                    else -> CropArea(
                        bitmap = rotated,
                        crop = crop.value,
                        onCropChange = { crop.value = it },
                    )
                }
                // Drawn on top of whatever the centered Box shows, so the crop area stays visible
                // under the spinner during a save.
                if (saving.value) {
                    CircularProgressIndicator(color = TelneTecPrimary)
                }
            }

            if (saveFailed.value) {
                Text(
                    text = stringResource(R.string.image_editor_save_failed),
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = TelneTecError,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // Turns the image and the crop box together, so the selected region stays on the
                // same part of the picture.
                EditorButton(
                    icon = Icons.AutoMirrored.Filled.RotateLeft,
                    label = stringResource(R.string.image_editor_rotate_left),
                    enabled = ready,
                    onClick = {
                        rotation.value -= 90
                        crop.value = ImageEditMath.rotateCropCounterClockwise(crop.value)
                    },
                )
                EditorButton(
                    icon = Icons.AutoMirrored.Filled.RotateRight,
                    label = stringResource(R.string.image_editor_rotate_right),
                    enabled = ready,
                    onClick = {
                        rotation.value += 90
                        crop.value = ImageEditMath.rotateCropClockwise(crop.value)
                    },
                )
                // Restores the untouched state, which the Save shortcut treats as unchanged.
                EditorButton(
                    icon = Icons.Default.Restore,
                    label = stringResource(R.string.image_editor_reset),
                    enabled = ready,
                    onClick = {
                        rotation.value = 0
                        crop.value = NormalizedCrop.FULL
                    },
                )
            }
        }
    }
}

/**
 * Stacks an icon button over its label. A disabled icon drops to 30% alpha, while the label always
 * stays at 80%.
 */
@Composable
private fun EditorButton(
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        IconButton(onClick = onClick, enabled = enabled) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                tint = if (enabled) Color.White else Color.White.copy(alpha = 0.3f),
            )
        }
        Text(label, color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun CropArea(
    bitmap: Bitmap,
    crop: NormalizedCrop,
    onCropChange: (NormalizedCrop) -> Unit,
) {
    val density = LocalDensity.current
    // The pointerInput block below restarts only when the fitted size changes. It reads the latest
    // crop through this holder, so a running drag is not cut off each time the crop changes.
    val cropRef = rememberUpdatedState(crop)
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // Fit the bitmap and place the crop box over the fitted image only —
        // transparent Canvas padding must not take crop drags.
        val fitScale = minOf(
            constraints.maxWidth.toFloat() / bitmap.width,
            constraints.maxHeight.toFloat() / bitmap.height,
        )
        // Uses the smaller of the two axis ratios so the whole bitmap fits. For example, a
        // 2000×1000 bitmap in 1000×1000 constraints gets scale min(0.5, 1.0) = 0.5, giving
        // 1000×500.
        val fittedWidth = bitmap.width * fitScale
        val fittedHeight = bitmap.height * fitScale
        // The touch radius for grabbing a handle is 28dp, larger than the 10dp circle drawn at
        // each corner.
        val touchSlopPx = with(density) { 28.dp.toPx() }
        // Converted once per bitmap, so recompositions during a drag reuse the same ImageBitmap.
        val imageBitmap = remember(bitmap) { bitmap.asImageBitmap() }

        // The Box is sized to exactly the fitted image, so Canvas coordinates map one-to-one onto
        // the displayed picture.
        Box(
            modifier = Modifier.size(
                with(density) { fittedWidth.toDp() },
                with(density) { fittedHeight.toDp() },
            ),
            contentAlignment = Alignment.TopStart,
        ) {
            // FillBounds cannot distort the image here because the Box already has the bitmap's
            // aspect ratio.
            Image(
                bitmap = imageBitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
            )
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(fittedWidth, fittedHeight) {
                        detectCropAreaDrag(
                            imgWidthPx = fittedWidth,
                            imgHeightPx = fittedHeight,
                            cropRef = cropRef,
                            handleRadiusPx = touchSlopPx,
                            onCropChange = onCropChange,
                        )
                    },
            ) {
                // Converts normalized fractions to pixels. For example, left 0.25 on an 800px-wide
                // canvas gives 200px.
                val cropLeft = crop.left * size.width
                val cropTop = crop.top * size.height
                val cropRight = crop.right * size.width
                val cropBottom = crop.bottom * size.height
                val dim = Color.Black.copy(alpha = 0.55f)
                // Four dim bands cover the area outside the crop. The top and bottom bands span
                // the full width, and the side bands cover only the crop's height, so no area is
                // darkened twice.
                drawRect(dim, Offset(0f, 0f), Size(size.width, cropTop))
                drawRect(dim, Offset(0f, cropBottom), Size(size.width, size.height - cropBottom))
                drawRect(dim, Offset(0f, cropTop), Size(cropLeft, cropBottom - cropTop))
                drawRect(
                    dim,
                    Offset(cropRight, cropTop),
                    Size(size.width - cropRight, cropBottom - cropTop),
                )
                // A 2dp white outline on the crop edge, drawn after the mask so it stays fully
                // bright.
                drawRect(
                    color = Color.White,
                    topLeft = Offset(cropLeft, cropTop),
                    size = Size(cropRight - cropLeft, cropBottom - cropTop),
                    style = Stroke(width = 2.dp.toPx()),
                )
                // Corner handles are centered on the crop's corners, matching where the drag
                // detector measures its touch radius.
                val handle = 10.dp.toPx()
                listOf(
                    Offset(cropLeft, cropTop),
                    Offset(cropRight, cropTop),
                    Offset(cropLeft, cropBottom),
                    Offset(cropRight, cropBottom),
                ).forEach { drawCircle(color = TelneTecPrimary, radius = handle, center = it) }
            }
        }
    }
}

/**
 * For turn 0 it returns the same instance, which keeps the identity check against base valid.
 * Otherwise it rotates about the origin, and createBitmap places the result in its bounding box,
 * so a 90° turn of an 800×600 bitmap gives 600×800. The final true argument enables filtering.
 */
internal fun rotatedPreview(base: Bitmap, turn: Int): Bitmap {
    if (turn == 0) return base
    val matrix = Matrix().apply {
        setRotate(turn.toFloat())
    }
    return Bitmap.createBitmap(base, 0, 0, base.width, base.height, matrix, true)
}
