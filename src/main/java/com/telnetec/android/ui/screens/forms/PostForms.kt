/*
 * Compose screens for creating and editing a post share one form, PostForm, which reads and writes
 * every field on a PostFormState that the calling screen remembers. CreatePostScreen first
 * restores a stored draft. After that it watches the state and passes each draft to
 * saveNewPostDraft once edits pause for 500 ms, and it hands submission to submitNewPost.
 * EditPostScreen fetches the post, builds its state from it, and then loads group access grants
 * while the form is already shown; saving goes to savePostEdits, and deletion goes to
 * deleteEditedPost after a confirmation dialog. Two helpers link media to a post through the post
 * service.
 */
package com.telnetec.android.ui.screens.forms

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.DraftKey
import com.telnetec.android.data.PostDraft
import com.telnetec.android.data.model.APIPost
import com.telnetec.android.data.model.PostStatus
import com.telnetec.android.data.model.Visibility
import com.telnetec.android.ui.components.CategoryNode
import com.telnetec.android.ui.components.CategoryTreeView
import com.telnetec.android.ui.components.ErrorView
import com.telnetec.android.ui.components.LoadingView
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * Renders every post field and writes each edit straight into state, so the caller owns the state
 * and must keep it remembered across recompositions.
 */
@Composable
fun PostForm(
    state: PostFormState,
    categoryNodes: List<CategoryNode>,
    loadingCategories: Boolean
) {
    // Local UI flag that is not stored in state; the location row sets it and the sheet's
    // onDismiss clears it.
    var showLocationSheet by remember { mutableStateOf(false) }

    // Title
    FormTextField(
        label = stringResource(R.string.form_title_label),
        value = state.title,
        onValueChange = { state.title = it },
        placeholder = stringResource(R.string.form_post_title_placeholder),
        errorText = stringResource(R.string.form_title_required)
    )

    // Content
    FormTextField(
        label = stringResource(R.string.form_content),
        value = state.description,
        onValueChange = { state.description = it },
        placeholder = stringResource(R.string.form_post_content_placeholder),
        singleLine = false,
        minLines = 6
    )
    FormDivider()

    // Media
    MediaSection(
        mediaItems = state.mediaItems,
        caption = stringResource(R.string.form_post_media_caption)
    )
    FormDivider()

    // Categories
    SectionTitle(stringResource(R.string.form_categories))
    FieldCaption(text = stringResource(R.string.form_post_categories_caption))

    // Three cases: a small spinner while categories load, a notice when loading finished with no
    // nodes, and otherwise the selectable tree.
    if (loadingCategories) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
            Text(
                text = stringResource(R.string.form_loading_categories),
                color = Color.White.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(start = 8.dp)
            )
        }
    } else if (categoryNodes.isEmpty()) {
        Text(
            text = stringResource(R.string.form_no_categories_available),
            color = Color.White.copy(alpha = 0.5f),
            style = MaterialTheme.typography.bodySmall
        )
    } else {
        // onToggle replaces the selection with a new collection rather than editing it in place,
        // for example {a, b} toggling b gives {a} and toggling c gives {a, b, c}.
        CategoryTreeView(
            nodes = categoryNodes,
            selectedIds = state.selectedCategoryIds,
            onToggle = { id ->
                val current = state.selectedCategoryIds
                state.selectedCategoryIds = if (id in current) current - id else current + id
            }
        )
    }
    FormDivider()

    // Location
    val chooseLabel = stringResource(R.string.form_post_location_caption)
    // isSelected depends only on the id, so onClear resets the id, the name and the centre
    // together to keep all three consistent.
    LocationPickerRow(
        caption = chooseLabel,
        locationName = state.selectedLocationName,
        isSelected = state.selectedLocationId != null,
        onClick = { showLocationSheet = true },
        onClear = {
            state.selectedLocationId = null
            state.selectedLocationName = ""
            state.linkedPlaceCentre = null
        }
    )
    FormDivider()

    // Area
    AreaSection(
        area = state.area,
        onAreaChange = { state.area = it },
        linkedPlaceCentre = state.linkedPlaceCentre
    )
    FormDivider()

    // Visibility
    DropdownField(
        label = stringResource(R.string.form_visibility),
        options = listOf("public" to stringResource(R.string.form_visibility_public), "private" to stringResource(R.string.form_visibility_private)),
        selected = state.visibility.rawValue,
        onSelect = { value -> state.visibility = if (value == "private") Visibility.PRIVATE else Visibility.PUBLIC }
    )

    // Status
    DropdownField(
        label = stringResource(R.string.form_status),
        options = listOf("draft" to stringResource(R.string.form_status_draft), "published" to stringResource(R.string.form_status_published)),
        selected = state.status.rawValue,
        onSelect = { value -> state.status = PostStatus.entries.firstOrNull { it.rawValue == value } ?: PostStatus.DRAFT }
    )
    FormDivider()

    // Tags
    FormTextField(
        label = stringResource(R.string.form_tags),
        value = state.tags,
        onValueChange = { state.tags = it },
        placeholder = stringResource(R.string.form_tags_placeholder)
    )

    // Source URL
    FormTextField(
        label = stringResource(R.string.form_source_url),
        value = state.sourceUrl,
        onValueChange = { state.sourceUrl = it },
        placeholder = stringResource(R.string.form_url_placeholder),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri)
    )
    FormDivider()

    // Group Access
    GroupAccessSection(
        grants = state.groupAccessGrants,
        accessLevelOptions = postAccessLevelOptions,
        isLoading = state.isLoadingGroupAccess,
        error = state.groupAccessError
    )

    // Location picker sheet
    if (showLocationSheet) {
        // A location gets a centre only when both coordinates are non-null, for example latitude
        // 51.5 with longitude null gives a null centre.
        SingleLocationPickerSheet(
            title = stringResource(R.string.form_select_location),
            emptyMessage = stringResource(R.string.form_no_locations_created),
            fetchLocations = { ServiceLocator.locationService.fetchMyLocations() },
            selectedId = state.selectedLocationId,
            onSelect = { loc ->
                state.selectedLocationId = loc.id
                state.selectedLocationName = loc.name
                state.linkedPlaceCentre = loc.latitudeDouble?.let { lat ->
                    loc.longitudeDouble?.let { lon -> lat to lon }
                }
            },
            onDismiss = { showLocationSheet = false }
        )
    }
}

/**
 * Create flow that restores the draft, auto-saves it and submits through submitNewPost.
 */
@Composable
fun CreatePostScreen(navController: NavController) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // A fresh form state that lives as long as this screen stays in composition.
    val state = remember { PostFormState() }
    var draftLoaded by remember { mutableStateOf(false) }

    // Category tree
    val (categories, catLoading) = rememberCategoryTree()

    // Load draft on appear
    LaunchedEffect(Unit) {
        val saved = ServiceLocator.draftStorage.loadDraft(DraftKey.NEW_POST, PostDraft::class.java)
        // A stored draft is applied only if it has content, so a blank saved draft leaves the new
        // form untouched.
        if (saved != null && saved.hasContent) {
            state.applyDraft(saved)
        }
        // Set only after the restore step, so the auto-save effect below cannot start on the empty
        // initial state and overwrite a stored draft.
        draftLoaded = true
    }

    // Auto-save with debounce
    LaunchedEffect(draftLoaded) {
        // On the first run the flag is still false; the effect restarts when draftLoaded becomes
        // true because it is the key.
        if (!draftLoaded) return@LaunchedEffect
        // snapshotFlow emits whenever state read by toDraft changes. drop(1) skips the value
        // present when watching starts, and debounce(500) turns a burst of typing into one
        // emission after 500 ms of quiet. collectLatest cancels a save still running when a newer
        // draft arrives.
        snapshotFlow { state.toDraft() }
            .drop(1) // Skip initial
            .debounce(500)
            .collectLatest { saveNewPostDraft(it) }
    }

    // Clearing resets the form and deletes the stored NEW_POST draft, so a later visit does not
    // restore the old content.
    FormScreenScaffold(
        title = stringResource(R.string.form_new_post),
        navController = navController,
        onClear = {
            state.reset()
            ServiceLocator.draftStorage.deleteDraft(DraftKey.NEW_POST)
        }
    ) {
        PostForm(state = state, categoryNodes = categories, loadingCategories = catLoading)

        Spacer(Modifier.height(16.dp))
        ErrorBanner(state.submissionError)
        Spacer(Modifier.height(8.dp))
        // The launch uses the composition's scope, so submission is cancelled if the screen leaves
        // composition.
        SubmitButton(
            label = stringResource(R.string.form_create_post),
            submittingLabel = stringResource(R.string.creating),
            isSubmitting = state.isSubmitting,
            isValid = state.canSubmit,
            onClick = {
                coroutineScope.launch {
                    submitNewPost(state, context, navController)
                }
            }
        )
        Spacer(Modifier.height(32.dp))
    }
}

/**
 * Links each newly uploaded item at its index in the full list. Items without an uploaded id, or
 * marked existing, are skipped, so items [existing, new, not uploaded] link only index 1 at
 * position 1.
 */
internal suspend fun attachPostMedia(postId: String, mediaItems: List<FormMediaItem>) {
    mediaItems.forEachIndexed { index, item ->
        val mediaId = item.uploadedMediaId ?: return@forEachIndexed
        if (item.isExisting) return@forEachIndexed
        // A failure on one item is swallowed so the remaining items are still attempted; the
        // caller gets no error report.
        try {
            ServiceLocator.postService.addMediaToPost(
                postId = postId,
                mediaId = mediaId,
                isPrimary = item.isPrimary,
                position = index
            )
        } catch (e: Exception) {
            // Error linking media, continue
        }
    }
}

/**
 * Hands the comparison of original and current media to saveFormMediaChanges, binding its add and
 * remove callbacks to this post id, and returns the exceptions that function collects.
 */
internal suspend fun savePostMediaChanges(postId: String, state: PostFormState): List<Exception> {
    return saveFormMediaChanges(
        originalItems = state.originalMediaItems,
        currentItems = state.mediaItems,
        addMedia = { mediaId, isPrimary, order ->
            ServiceLocator.postService.addMediaToPost(postId, mediaId, isPrimary, order)
        },
        removeMedia = { mediaId ->
            ServiceLocator.postService.removeMediaFromPost(postId, mediaId)
        }
    )
}

/**
 * Edit flow that loads the post, shows a retryable error or a spinner until the state exists, then
 * offers save and delete.
 */
@Composable
fun EditPostScreen(
    navController: NavController,
    postId: String
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // Stays null until the fetch succeeds; it chooses between the loading view, the error view and
    // the form.
    var state by remember { mutableStateOf<PostFormState?>(null) }
    var post by remember { mutableStateOf<APIPost?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var showDeleteConfirmation by remember { mutableStateOf(false) }
    // Kept as a MutableState object so deleteEditedPost can write the flag directly, while
    // isDeleting reads and writes through it.
    val isDeletingState = remember { mutableStateOf(false) }
    var isDeleting by isDeletingState
    // The retry action bumps this key, which restarts the fetch effect below.
    var loadKey by remember { mutableStateOf(0) }

    // Category tree
    val (categories, catLoading) = rememberCategoryTree()

    // Fetch post data
    LaunchedEffect(postId, loadKey) {
        try {
            val fetchedPost = ServiceLocator.postService.fetchPost(postId)
            post = fetchedPost
            val formState = PostFormState.fromPost(fetchedPost)
            // State is published before grants load, so the form appears at once while the grant
            // section shows its loading flag.
            state = formState
            formState.isLoadingGroupAccess = true

            try {
                // A grant failure is recorded in groupAccessError and does not block the form; the
                // finally block clears the loading flag on success or failure.
                val grants = loadGroupGrants(ownerId = postId, fetch = { fetchPostGrants(it) })
                formState.originalGroupAccessGrants = grants
                // Replaces the contents of the editable list in place, while
                // originalGroupAccessGrants keeps the grants as loaded.
                formState.groupAccessGrants.clear()
                formState.groupAccessGrants.addAll(grants)
            } catch (e: Exception) {
                formState.groupAccessError = e.errorMessage(context.getString(R.string.form_failed_load_group_access))
            } finally {
                formState.isLoadingGroupAccess = false
            }
        } catch (e: Exception) {
            // Reached when fetchPost or fromPost throws; state stays null, so the error view is
            // shown.
            loadError = e.errorMessage(context.getString(R.string.form_failed_load_post))
        }
    }

    // A local copy lets the compiler smart-cast, because the delegated state property cannot be
    // narrowed.
    val currentState = state
    if (currentState == null) {
        if (loadError != null) {
            // Retry clears the error and increments loadKey, so the spinner shows while the effect
            // fetches again.
            ErrorView(loadError!!) { loadError = null; loadKey++ }
        } else {
            LoadingView()
        }
        // Returns early, so none of the form or dialog below is composed without loaded state.
        return
    }

    FormScreenScaffold(
        title = stringResource(R.string.form_edit_post),
        navController = navController
    ) {
        PostForm(state = currentState, categoryNodes = categories, loadingCategories = catLoading)

        Spacer(Modifier.height(16.dp))
        ErrorBanner(currentState.submissionError)
        Spacer(Modifier.height(8.dp))
        // Saving is disabled while a delete is running, so the two requests cannot overlap.
        SubmitButton(
            label = stringResource(R.string.form_save_changes),
            submittingLabel = stringResource(R.string.saving),
            isSubmitting = currentState.isSubmitting,
            isValid = currentState.canSubmit && !isDeleting,
            onClick = {
                coroutineScope.launch {
                    savePostEdits(currentState, context, postId, navController)
                }
            }
        )
        Spacer(Modifier.height(8.dp))
        DeleteButton(
            label = stringResource(R.string.form_delete_post),
            isDeleting = isDeleting,
            onClick = { showDeleteConfirmation = true }
        )
        Spacer(Modifier.height(32.dp))
    }

    // Delete confirmation dialog
    if (showDeleteConfirmation) {
        // The message uses the fetched post's title and falls back to the current form title when
        // post is null.
        AlertDialog(
            onDismissRequest = { showDeleteConfirmation = false },
            title = postFormsDeletePostText,
            text = { Text(stringResource(R.string.form_delete_confirmation_message, post?.title ?: currentState.title)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteConfirmation = false
                        coroutineScope.launch {
                            // The dialog closes before the delete starts, and the shared
                            // isDeletingState lets deleteEditedPost drive the delete button's
                            // progress state.
                            deleteEditedPost(
                                postId = postId,
                                navController = navController,
                                state = currentState,
                                context = context,
                                isDeleting = isDeletingState
                            )
                        }
                    },
                    content = postFormsDeleteButtonContent
                )
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirmation = false }, content = postFormsCancelButtonContent)
            }
        )
    }
}
