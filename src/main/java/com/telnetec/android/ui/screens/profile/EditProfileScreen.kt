/*
 * Loads the signed-in user's profile and home place, lets the user edit avatar, display name,
 * tagline and home place, and writes the changes back on Save. All screen state lives in
 * remembered MutableState holders inside EditProfileScreen. A LaunchedEffect keyed on a retry
 * counter fills those holders, and the fields read and write them directly. A picked image passes
 * through ImageEditorDialog before it is staged in editedAvatar. Save passes the holders to
 * saveProfile, which uploads a staged avatar, updates the profile, syncs the home place only if it
 * changed, and pops back on success; profileSaveError turns a failure into the message shown above
 * the button.
 */
package com.telnetec.android.ui.screens.profile

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.HomePlaceRequest
import com.telnetec.android.data.model.MediaType
import com.telnetec.android.data.model.ProfileUpdateRequest
import com.telnetec.android.data.model.UserProfile
import com.telnetec.android.data.remote.AuthService
import com.telnetec.android.data.remote.MediaAPIService
import com.telnetec.android.data.remote.StringLookup
import com.telnetec.android.data.remote.codedValidationMessage
import com.telnetec.android.data.remote.isTechnicalError
import com.telnetec.android.data.remote.userFacingMessage
import com.telnetec.android.ui.components.ErrorView
import com.telnetec.android.ui.components.LoadingView
import com.telnetec.android.ui.components.HomePlaceField
import com.telnetec.android.ui.components.RemoteImage
import com.telnetec.android.ui.components.imageedit.ImageEditorDialog
import com.telnetec.android.ui.components.imageedit.ImagePreparer
import com.telnetec.android.ui.theme.TelneTecBackground
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecOnPrimary
import com.telnetec.android.ui.theme.TelneTecPrimary
import com.telnetec.android.ui.theme.TelneTecSurfaceVariant
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Upper bound on tagline length. Input is truncated to it in onValueChange rather than rejected,
 * and the counter shows it as the denominator; pasting 250 characters keeps the first 200 and the
 * counter reads 200/200.
 */
private const val TAGLINE_MAX_LENGTH = 200

/**
 * The screen composable. It owns every piece of editing state and hands the holders themselves,
 * not their values, to saveProfile, so the coroutine reads the latest edits and can write back
 * isSaving and errorMessage.
 */
@Composable
fun EditProfileScreen(navController: NavController) {
    val authService = ServiceLocator.authService
    val mediaService = ServiceLocator.mediaService
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Null while the profile has not loaded. Together with loadError it selects the body: the
    // error view, the loading view or the form. saveProfile also returns early while it is null.
    val profile = remember { mutableStateOf<UserProfile?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val displayName = remember { mutableStateOf("") }
    val tagline = remember { mutableStateOf("") }
    // The staged avatar URI. It is previewed in the circle and uploaded only when Save runs; null
    // means the avatar is unchanged.
    val editedAvatar = remember { mutableStateOf<Uri?>(null) }
    // Non-null only while the image editor dialog should be shown; the picker sets it and both
    // dialog callbacks clear it.
    val pickedImageUri = remember { mutableStateOf<Uri?>(null) }
    val homePlace = remember { mutableStateOf<HomePlaceRequest?>(null) }
    // A snapshot of the home place as loaded. saveProfile compares it with homePlace using != to
    // decide whether any home-place call is needed.
    val initialHomePlace = remember { mutableStateOf<HomePlaceRequest?>(null) }
    val isSaving = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // Incrementing this key triggers a (re)load — used both for the
    // first load when the screen opens and for the Retry button on
    // a load failure.
    val retryCount = remember { mutableStateOf(0) }

    // Runs on first composition and again whenever retryCount changes; a key change cancels the
    // running block and starts a fresh one. Clearing loadError first moves the body off ErrorView,
    // and because profile is only assigned after a successful fetch, the loading view shows during
    // the retry.
    LaunchedEffect(retryCount.value) {
        loadError.value = null
        try {
            // If this throws, no field is assigned and control jumps to the catch, so the form
            // never appears with partial data.
            val fetched = authService.fetchMyProfile()
            profile.value = fetched
            // Seeds the editable fields from the server copy; a null display name or tagline
            // becomes an empty string, which saveProfile sends back as null if left blank.
            displayName.value = fetched.displayName.orEmpty()
            tagline.value = fetched.tagline.orEmpty()
            // The home place is fetched separately; a failure just leaves it unset.
            runCatching { authService.fetchMyHomePlace() }.getOrNull()?.let { place ->
                val lat = place.latitude
                // A place is kept only when both coordinates are present; one missing coordinate
                // leaves homePlace null, so the field appears unset and saving then sees no
                // change.
                val lon = place.longitude
                if (lat != null && lon != null) {
                    val request = HomePlaceRequest(place.name, lat, lon, place.city, place.country)
                    // The same request object goes into both holders, so the comparison in
                    // saveProfile reports no change until the user picks or clears a place.
                    homePlace.value = request
                    initialHomePlace.value = request
                }
            }
        } catch (e: Exception) {
            // Any failure from the profile fetch ends here. The fallback string is used when
            // userFacingMessage has no better text, and a non-null loadError switches the body to
            // ErrorView.
            loadError.value = e.userFacingMessage(context.getString(R.string.profile_load_failed))
        }
    }

    // Image picker. Once an image is picked, it's handed to the editor
    // instead of becoming the avatar immediately.
    val imagePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) pickedImageUri.value = uri
    }

    // The dialog is composed only while a picked URI is pending. Applying stages the edited
    // result. Dismissing stages the original picked URI, so a pick always replaces the staged
    // avatar. Both paths clear pickedImageUri to close the dialog.
    pickedImageUri.value?.let { uri ->
        ImageEditorDialog(
            source = uri,
            onApplied = { edited ->
                editedAvatar.value = edited
                pickedImageUri.value = null
            },
            onDismiss = {
                editedAvatar.value = uri
                pickedImageUri.value = null
            },
        )
    }

    // The root column: a fixed nav bar on top, then one of the error, loading or form bodies below
    // it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TelneTecBackground),
    ) {
        // Nav bar
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Going back pops without saving, so any staged avatar or field edits are discarded.
            IconButton(onClick = { navController.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back), tint = Color.White)
            }
            Text(
                text = stringResource(R.string.profile_edit_profile),
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
        }

        when {
            // Branch order matters: a load error takes precedence over the null profile that
            // usually comes with it.
            loadError.value != null -> {
                // Bumping retryCount re-keys the LaunchedEffect above, which runs the load again.
                ErrorView(message = loadError.value!!, onRetry = { retryCount.value += 1 })
            }

            // A null profile with no error means the fetch is still in progress.
            profile.value == null -> LoadingView()

            else -> {
                // This branch is reached only when profile is non-null, which the profile.value!!
                // reads inside it depend on.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    Spacer(modifier = Modifier.height(4.dp))

                    // Avatar picker. The result is staged locally and
                    // uploaded by saveProfile() on Save.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // A 120dp circular avatar slot. Clipping to CircleShape crops whichever
                        // image is chosen below into a circle.
                        Box(
                            modifier = Modifier
                                .size(120.dp)
                                .clip(CircleShape)
                                .background(TelneTecPrimary.copy(alpha = 0.3f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Preview precedence: a staged local image first, then the server
                            // avatar, then a placeholder icon. After picking, the preview changes
                            // before anything is uploaded.
                            when {
                                editedAvatar.value != null -> {
                                    AsyncImage(
                                        model = editedAvatar.value,
                                        contentDescription = stringResource(R.string.profile_avatar_preview),
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Crop,
                                    )
                                }

                                // The profile's avatar value is passed as the image URL here, and
                                // saveProfile also sends the same field back unchanged when no new
                                // image is staged.
                                profile.value!!.avatar != null -> {
                                    RemoteImage(
                                        url = profile.value!!.avatar,
                                        contentDescription = stringResource(R.string.profile_avatar),
                                        modifier = Modifier.fillMaxSize(),
                                    )
                                }

                                else -> {
                                    Icon(
                                        Icons.Filled.Person,
                                        contentDescription = null,
                                        modifier = Modifier.size(48.dp),
                                        tint = TelneTecPrimary,
                                    )
                                }
                            }
                        }
                        // Opens the system photo picker limited to images. It is disabled while
                        // saving so the staged avatar cannot change under an upload in progress.
                        TextButton(
                            onClick = {
                                imagePickerLauncher.launch(
                                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                                )
                            },
                            enabled = !isSaving.value,
                        ) {
                            Icon(Icons.Default.PhotoCamera, contentDescription = null, modifier = Modifier.size(18.dp), tint = TelneTecPrimary)
                            Spacer(Modifier.width(8.dp))
                            Text(stringResource(R.string.profile_change_photo), color = TelneTecPrimary)
                        }
                    }

                    // Display name field
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            text = stringResource(R.string.profile_display_name),
                            color = Color.White.copy(alpha = 0.8f),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        // Every keystroke is stored as typed; trimming and blank-to-null
                        // conversion happen only in saveProfile.
                        AuthTextField(
                            value = displayName.value,
                            onValueChange = { displayName.value = it },
                            label = stringResource(R.string.profile_your_display_name),
                        )
                        Text(
                            text = stringResource(R.string.profile_display_name_hint),
                            color = Color.White.copy(alpha = 0.5f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }

                    // Tagline field
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            text = stringResource(R.string.profile_tagline),
                            color = Color.White.copy(alpha = 0.8f),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        // take() truncates pasted or typed text at TAGLINE_MAX_LENGTH, so tagline
                        // never holds more than 200 characters.
                        AuthTextField(
                            value = tagline.value,
                            onValueChange = { tagline.value = it.take(TAGLINE_MAX_LENGTH) },
                            label = stringResource(R.string.profile_tagline_placeholder),
                            singleLine = false,
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text(
                                text = stringResource(R.string.profile_tagline_hint),
                                color = Color.White.copy(alpha = 0.5f),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // A weighted spacer pushes the counter to the right edge, whatever the
                            // hint's length.
                            Spacer(modifier = Modifier.weight(1f))
                            // Counts String.length, which is UTF-16 code units, so an emoji
                            // outside the Basic Multilingual Plane counts as 2 toward the limit.
                            Text(
                                text = "${tagline.value.length}/$TAGLINE_MAX_LENGTH",
                                color = Color.White.copy(alpha = 0.5f),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }

                    // Home place
                    HomePlaceField(
                        request = homePlace.value,
                        onSelect = { homePlace.value = it },
                    )

                    // Username field (read-only)
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            text = stringResource(R.string.profile_username),
                            color = Color.White.copy(alpha = 0.8f),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        // The username is shown read-only, with a lock icon; nothing on this
                        // screen can edit it, and saveProfile never sends it.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(TelneTecSurfaceVariant)
                                .padding(horizontal = 16.dp, vertical = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Prefixes the stored username with @ for display only.
                            Text(
                                text = "@${profile.value!!.username}",
                                color = Color.White.copy(alpha = 0.6f),
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            Spacer(modifier = Modifier.weight(1f))
                            Icon(
                                Icons.Filled.Lock,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = Color.White.copy(alpha = 0.4f),
                            )
                        }
                        Text(
                            text = stringResource(R.string.profile_username_locked),
                            color = Color.White.copy(alpha = 0.5f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }

                    // Error
                    if (errorMessage.value != null) {
                        // Shows the last save failure. saveProfile clears it at the start of each
                        // attempt, so an old message disappears when Save is pressed again.
                        Text(
                            text = errorMessage.value!!,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .background(TelneTecError.copy(alpha = 0.1f))
                                .padding(12.dp),
                            color = TelneTecError,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }

                    // Save button
                    Button(
                        onClick = {
                            saveProfile(
                                scope,
                                profile,
                                isSaving,
                                errorMessage,
                                authService,
                                navController,
                                editedAvatar,
                                context,
                                mediaService,
                                displayName,
                                tagline,
                                homePlace,
                                initialHomePlace,
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp),
                        enabled = !isSaving.value,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = TelneTecPrimary,
                            contentColor = TelneTecOnPrimary,
                            disabledContainerColor = TelneTecPrimary.copy(alpha = 0.4f),
                            disabledContentColor = TelneTecOnPrimary,
                        ),
                    ) {
                        // While saving, a spinner appears beside the label; the button itself is
                        // disabled by enabled = !isSaving.value.
                        if (isSaving.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = TelneTecOnPrimary,
                                strokeWidth = 2.dp,
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                        }
                        Text(
                            text = stringResource(R.string.action_save),
                            fontWeight = FontWeight.Bold,
                        )
                    }

                    // Bottom padding so the Save button does not sit flush against the end of the
                    // scroll area.
                    Spacer(modifier = Modifier.height(24.dp))
                }
            }
        }
    }
}

// A local avatar edit is staged, not uploaded. Saving the profile uploads it
// and sets the avatar to that new media—only when the user actually changed it.
// Guard on `isSaving` so a stray second tap can't launch two concurrent
// profile writes.
private fun saveProfile(
    scope: CoroutineScope,
    profile: MutableState<UserProfile?>,
    isSaving: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    authService: AuthService,
    navController: NavController,
    editedAvatar: MutableState<Uri?>,
    context: Context,
    mediaService: MediaAPIService,
    displayName: MutableState<String>,
    tagline: MutableState<String>,
    homePlace: MutableState<HomePlaceRequest?>,
    initialHomePlace: MutableState<HomePlaceRequest?>,
) {
    // Nothing can be saved before a profile has loaded; its avatar value also serves as the
    // fallback avatar id below.
    val current = profile.value ?: return
    // Check-then-set runs on the main thread from onClick, so a second tap before recomposition
    // disables the button still returns here.
    if (isSaving.value) return
    isSaving.value = true
    // Clears the previous failure so the error box hides while this attempt runs.
    errorMessage.value = null

    // The scope comes from rememberCoroutineScope, so leaving the screen cancels an unfinished
    // save.
    scope.launch {
        try {
            // Starts from the current avatar, so without a staged image the update resends the
            // existing value unchanged.
            var avatarId = current.avatar
            editedAvatar.value?.let { uri ->
                // The true content type of the avatar URI can't be assumed,
                // so ask the content resolver.
                val contentType = context.contentResolver.getType(uri)
                // An unreadable image becomes an IllegalStateException carrying the localized text
                // via error(), which the outer catch hands to profileSaveError like any other
                // failure.
                val prepared = try {
                    ImagePreparer.bytesForUpload(context, uri, contentType)
                } catch (_: IOException) {
                    error(context.getString(R.string.profile_read_image_failed))
                }
                // The upload runs before the profile update so the new media id exists to
                // reference. A later failure does not undo the upload, and editedAvatar stays set,
                // so pressing Save again uploads another copy.
                val created = mediaService.createMedia(
                    fileData = prepared.bytes,
                    fileName = "avatar_${UUID.randomUUID()}.${prepared.extension}",
                    mimeType = prepared.mimeType,
                    type = MediaType.IMAGE,
                    description = "Profile Avatar",
                )
                // The created media's id replaces the avatar reference sent in the update.
                avatarId = created.id
            }
            // Trims, then maps blank to null: "  hi  " is sent as "hi", while "   " or an empty
            // field is sent as null.
            val name = displayName.value.trim().takeIf { it.isNotEmpty() }
            val tag = tagline.value.trim().takeIf { it.isNotEmpty() }
            authService.updateMyProfile(
                ProfileUpdateRequest(displayName = name, tagline = tag, avatar = avatarId),
            )
            // Sync the home place separately. Only hit the API if the user
            // actually changed it (set/edited or cleared).
            val place = homePlace.value
            // Three outcomes: unchanged means no call; a loaded place that is now null triggers
            // clearHomePlace; a new or edited place triggers setHomePlace. This runs only after
            // the profile update succeeds.
            if (place != initialHomePlace.value) {
                if (place == null) {
                    authService.clearHomePlace()
                } else {
                    authService.setHomePlace(place)
                }
            }
            // Navigation happens only after every step succeeds; isSaving is left true because the
            // screen is being left.
            navController.popBackStack()
        } catch (e: Exception) {
            // Any failure from the upload, the profile update or the home-place sync lands here.
            // Resetting isSaving re-enables Save and the picker, and the staged values stay in
            // place for another attempt. A sync failure after a successful profile update still
            // shows an error, and a retry resends the update.
            errorMessage.value = profileSaveError(e) { resId, args -> context.getString(resId, *args) }
            isSaving.value = false
        }
    }
}

// Coded validation errors come back already localized; technical errors get a
// generic message, anything else the failure's own message.
fun profileSaveError(e: Throwable, strings: StringLookup): String =
    codedValidationMessage(e, strings) ?: if (e.isTechnicalError()) {
        // Technical failures get one generic message with no detail from the exception.
        strings.get(R.string.profile_generic_error)
    } else {
        // Otherwise the exception's own message is formatted into the save-failed string; a null
        // message becomes an empty argument rather than the text "null".
        strings.get(R.string.profile_save_failed, e.message.orEmpty())
    }
