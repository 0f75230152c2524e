/*
 * Builds the event create and edit forms in Compose. The shared EventForm body writes every edit
 * straight into an EventFormState, so no screen keeps its own copy of the field values.
 * DateTimeField chains a date dialog into a time dialog and reports one combined value.
 * CreateEventScreen restores a stored draft before it starts autosaving debounced snapshots of the
 * state. EditEventScreen fetches the event and its group grants, keeping the grants as a baseline,
 * before it shows the form. Creating, saving, deleting and media attachment run in suspend helpers
 * launched from each screen's coroutine scope.
 */
package com.telnetec.android.ui.screens.forms

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.DraftKey
import com.telnetec.android.data.EventDraft
import com.telnetec.android.data.model.APIEvent
import com.telnetec.android.data.model.EventStatus
import com.telnetec.android.data.model.Visibility
import com.telnetec.android.ui.components.CategoryNode
import com.telnetec.android.ui.components.CategoryTreeView
import com.telnetec.android.ui.components.ErrorView
import com.telnetec.android.ui.components.LoadingView
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecPrimary
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop

/**
 * Built once, when the file is first used. It formats a date in MEDIUM style with a SHORT time, in
 * the default locale at that moment. A locale change after that is not picked up by this
 * formatter.
 */
private val dateTimeFormatter: DateTimeFormatter =
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withLocale(Locale.getDefault())

/**
 * Picking takes two steps. Tapping the row opens the date dialog, and confirming it opens the time
 * dialog. onChange fires only when the time dialog is confirmed, so cancelling either dialog
 * leaves the caller's value unchanged.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateTimeField(
    label: String,
    value: LocalDateTime,
    onChange: (LocalDateTime) -> Unit,
) {
    // The two flags are never both set by this code. Confirming the date clears showDate in the
    // same click that sets showTime.
    var showDate by remember { mutableStateOf(false) }
    var showTime by remember { mutableStateOf(false) }
    // Holds the date chosen in the first dialog until the time dialog completes the value. It is
    // remembered without a key, so it starts from the first value it sees. Every date confirmation
    // overwrites it before the time dialog can open.
    var dateState by remember { mutableStateOf(value.toLocalDate()) }

    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
        // SectionTitle is defined elsewhere in this package; here it renders the field label above
        // the clickable row.
        SectionTitle(label)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Color.Black.copy(alpha = 0.6f))
                .border(
                    1.dp,
                    Color.White.copy(alpha = 0.25f),
                    RoundedCornerShape(10.dp),
                )
                .clickable { showDate = true }
                .padding(horizontal = 14.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Default.CalendarMonth,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = TelneTecPrimary,
            )
            // Shows the caller's current value, not dateState. A picked date therefore appears
            // only after the time is confirmed and the caller passes the new value back.
            Text(
                dateTimeFormatter.format(value),
                modifier = Modifier.padding(start = 8.dp).weight(1f),
                color = Color.White,
            )
            Icon(
                Icons.Default.ChevronRight,
                contentDescription = null,
                tint = Color.White.copy(alpha = 0.5f),
            )
        }
    }

    // Date is picked first, then the time dialog opens to complete the value.
    if (showDate) {
        val datePickerState = rememberDatePickerState(
            initialSelectedDateMillis = value.toLocalDate()
                .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
        )
        // Created only while showDate is true, so the picker state is built fresh from value each
        // time the dialog opens.
        DatePickerDialog(
            onDismissRequest = { showDate = false },
            confirmButton = {
                TextButton(onClick = {
                    val millis = datePickerState.selectedDateMillis
                    dateState = if (millis != null) {
                        Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
                    } else {
                        // With no day selected in the picker, confirming keeps the current date
                        // and still moves on to the time dialog.
                        value.toLocalDate()
                    }
                    showDate = false
                    showTime = true
                }, content = eventFormsOkButtonContent)
            },
            dismissButton = { TextButton(onClick = { showDate = false }, content = eventFormsCancelButtonContent) },
        ) {
            // DatePicker updates datePickerState.selectedDateMillis as the user taps days; the
            // confirm handler above reads it.
            DatePicker(state = datePickerState)
        }
    }

    if (showTime) {
        // Seeded from the caller's value rather than from the newly picked date, and shown on a
        // 24-hour clock.
        val timeState = rememberTimePickerState(
            initialHour = value.hour,
            initialMinute = value.minute,
            is24Hour = true,
        )
        // Confirming combines dateState with the picked hour and minute. Seconds and nanoseconds
        // are dropped, so a value of 10:30:45 comes back as 10:30:00 even if the time is left
        // untouched.
        AlertDialog(
            onDismissRequest = { showTime = false },
            confirmButton = {
                TextButton(onClick = {
                    showTime = false
                    onChange(
                        LocalDateTime.of(
                            dateState,
                            LocalTime.of(timeState.hour, timeState.minute),
                        ),
                    )
                }, content = eventFormsOkButtonContentAlt)
            },
            dismissButton = { TextButton(onClick = { showTime = false }, content = eventFormsCancelButtonContentAlt) },
            title = eventFormsSelectTimeContent,
            text = { TimePicker(state = timeState) },
        )
    }
}

/**
 * Row that opens the location picker, with a clear action once a location is selected.
 * Shared between Create/Edit Event forms.
 */
@Composable
fun LocationPickerRow(
    caption: String,
    locationName: String?,
    isSelected: Boolean,
    onClick: () -> Unit,
    onClear: () -> Unit,
) {
    // The caller owns the selection. This row only reports taps through onClick and onClear and
    // never changes any state itself.
    SectionTitle(stringResource(R.string.form_location))
    FieldCaption(caption)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color.Black.copy(alpha = 0.6f))
            .border(
                1.dp,
                Color.White.copy(alpha = 0.25f),
                RoundedCornerShape(10.dp),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon tint and the text colour both switch on isSelected, so a chosen location stands
        // out from the dimmed placeholder.
        Icon(
            Icons.Default.Place,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (isSelected) TelneTecPrimary else Color.White.copy(alpha = 0.5f),
        )
        Text(
            text = when {
                // A selection with a null or empty name falls back to a generic "selected" label
                // instead of showing a blank row.
                isSelected -> locationName.orEmpty()
                    .ifEmpty { stringResource(R.string.form_location_selected) }
                else -> stringResource(R.string.form_select_a_location)
            },
            modifier = Modifier.padding(start = 8.dp).weight(1f),
            color = if (isSelected) Color.White else Color.White.copy(alpha = 0.5f),
        )
        Icon(
            Icons.Default.ChevronRight,
            contentDescription = null,
            tint = Color.White.copy(alpha = 0.5f),
        )
    }

    // The clear action exists only while a location is selected; otherwise there is nothing to
    // clear.
    if (isSelected) {
        Text(
            text = stringResource(R.string.form_clear_location),
            modifier = Modifier.padding(top = 6.dp).clickable(onClick = onClear),
            color = TelneTecError.copy(alpha = 0.8f),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Every field reads from and writes to state directly. The only local state is whether the
 * location picker sheet is open.
 */
@Composable
fun EventForm(
    state: EventFormState,
    categoryNodes: List<CategoryNode>,
    categoriesLoading: Boolean,
) {
    var showLocationPicker by remember { mutableStateOf(false) }

    // errorText is handed to FormTextField together with the current title; deciding when to show
    // it is left to that component.
    FormTextField(
        label = stringResource(R.string.form_event_title_label),
        value = state.title,
        onValueChange = { state.title = it },
        placeholder = stringResource(R.string.form_event_title_placeholder),
        errorText = stringResource(R.string.form_title_required),
    )

    // Dates
    DateTimeField(
        label = stringResource(R.string.form_start_date_time_label),
        value = state.startDate,
        onChange = {
            state.startDate = it
        },
    )
    // The start and end fields are independent. Changing the start never moves the end, and the
    // check below flags an end that no longer follows the start.
    DateTimeField(
        label = stringResource(R.string.form_end_date_time_label),
        value = state.endDate,
        onChange = {
            state.endDate = it
        },
    )

    // Duration / validation
    if (!state.endDate.isAfter(state.startDate)) {
        // Equal times count as invalid here, because isAfter is false when the end equals the
        // start. In that case the warning replaces the duration line.
        Text(
            text = stringResource(R.string.form_end_after_start),
            color = Color(0xFFFFA500).copy(alpha = 0.85f),
            style = MaterialTheme.typography.bodySmall,
        )
    } else {
        // durationString is computed by EventFormState; it is shown only once the end follows the
        // start.
        Text(
            text = stringResource(R.string.form_duration, state.durationString),
            color = TelneTecPrimary,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    FormDivider()

    FormTextField(
        label = stringResource(R.string.form_description),
        value = state.description,
        onValueChange = { state.description = it },
        placeholder = stringResource(R.string.form_event_description_placeholder),
        singleLine = false,
        maxLines = 4,
    )

    FormDivider()

    // Event media
    MediaSection(
        mediaItems = state.mediaItems,
        caption = stringResource(R.string.form_event_media_caption),
    )

    FormDivider()

    // Event location, picked from existing locations
    LocationPickerRow(
        caption = stringResource(R.string.form_event_location_caption),
        locationName = state.selectedLocationName,
        isSelected = state.selectedLocationId != null,
        onClick = { showLocationPicker = true },
        onClear = {
            state.selectedLocationId = null
            state.selectedLocationName = ""
            state.linkedPlaceCentre = null
        },
    )

    FormDivider()

    // linkedPlaceCentre comes from the chosen location. It is null after clearing, or when the
    // chosen location lacks either coordinate.
    AreaSection(
        area = state.area,
        onAreaChange = { state.area = it },
        linkedPlaceCentre = state.linkedPlaceCentre,
    )

    FormDivider()

    // Categories
    SectionTitle(stringResource(R.string.form_categories))
    FieldCaption(stringResource(R.string.form_select_categories_caption))
    // Loading takes precedence over any nodes already present. The "no categories" text appears
    // only once loading has finished with an empty tree.
    when {
        categoriesLoading -> Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
            Text(
                stringResource(R.string.form_loading_categories),
                modifier = Modifier.padding(start = 8.dp),
                color = Color.White.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The membership check decides between removing and adding, so tapping the same id twice
        // returns the selection to where it started. An id is never added twice.
        categoryNodes.isNotEmpty() -> CategoryTreeView(
            nodes = categoryNodes,
            selectedIds = state.selectedCategoryIds,
            onToggle = { id ->
                state.selectedCategoryIds = if (id in state.selectedCategoryIds) {
                    state.selectedCategoryIds - id
                } else {
                    state.selectedCategoryIds + id
                }
            },
        )
        else -> Text(
            stringResource(R.string.form_no_categories_available),
            color = Color.White.copy(alpha = 0.5f),
            style = MaterialTheme.typography.bodySmall,
        )
    }

    FormDivider()

    // Status + Visibility
    DropdownField(
        label = stringResource(R.string.form_visibility),
        options = listOf(
            "public" to stringResource(R.string.form_visibility_public),
            "private" to stringResource(R.string.form_visibility_private),
        ),
        selected = state.visibility.rawValue,
        onSelect = { value ->
            state.visibility = when (value) {
                "private" -> Visibility.PRIVATE
                else -> Visibility.PUBLIC
            }
        },
    )
    // Both dropdowns map the picked raw value back defensively. For visibility, anything other
    // than "private" becomes PUBLIC. For status, an unmatched value falls back to SCHEDULED.
    DropdownField(
        label = stringResource(R.string.form_status),
        options = listOf(
            "scheduled" to stringResource(R.string.form_status_scheduled),
            "completed" to stringResource(R.string.form_status_completed),
            "cancelled" to stringResource(R.string.form_status_cancelled),
        ),
        selected = state.status.rawValue,
        onSelect = { value ->
            state.status = EventStatus.entries.firstOrNull { it.rawValue == value } ?: EventStatus.SCHEDULED
        },
    )

    FormDivider()

    // Optional details
    SectionTitle(stringResource(R.string.form_additional_information))
    Spacer(Modifier.height(8.dp))
    // Non-digits are stripped on every change, so pasting "1,200" stores "1200". An empty string
    // is kept as is, which leaves capacity blank.
    FormTextField(
        label = stringResource(R.string.form_capacity),
        value = state.capacity,
        onValueChange = { input ->
            state.capacity = input.filter { it.isDigit() }
        },
        placeholder = stringResource(R.string.form_capacity_placeholder),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number,
        ),
    )
    FormTextField(
        label = stringResource(R.string.form_ticket_url),
        value = state.ticketUrl,
        onValueChange = { state.ticketUrl = it },
        placeholder = stringResource(R.string.form_url_placeholder),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Uri,
        ),
    )
    FormTextField(
        label = stringResource(R.string.form_tags),
        value = state.tags,
        onValueChange = { state.tags = it },
        placeholder = stringResource(R.string.form_tags_placeholder),
    )
    FormTextField(
        label = stringResource(R.string.form_source_url),
        value = state.sourceUrl,
        onValueChange = { state.sourceUrl = it },
        placeholder = stringResource(R.string.form_url_placeholder),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Uri,
        ),
    )

    FormDivider()

    // The grants list is the one EditEventScreen fills after loading. The loading and error flags
    // are set by that screen while its fetch runs.
    GroupAccessSection(
        grants = state.groupAccessGrants,
        accessLevelOptions = eventAccessLevelOptions,
        isLoading = state.isLoadingGroupAccess,
        error = state.groupAccessError,
    )

    // The centre is stored only when both latitude and longitude are present, as a (latitude,
    // longitude) pair. The sheet's own onDismiss is what closes it.
    if (showLocationPicker) {
        SingleLocationPickerSheet(
            title = stringResource(R.string.form_select_location),
            emptyMessage = stringResource(R.string.form_event_locations_empty),
            fetchLocations = { ServiceLocator.locationService.fetchEventCreatableLocations() },
            selectedId = state.selectedLocationId,
            onSelect = { location ->
                state.selectedLocationId = location.id
                state.selectedLocationName = location.name
                state.linkedPlaceCentre = location.latitudeDouble?.let { lat ->
                    location.longitudeDouble?.let { lng -> Pair(lat, lng) }
                }
            },
            onDismiss = { showLocationPicker = false },
        )
    }
}

/**
 * Draft handling runs in a fixed order: restore the stored draft first, then start autosaving
 * changes to it.
 */
@Composable
fun CreateEventScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered across recompositions only. Anything beyond that depends on the draft storage
    // below.
    val state = remember { EventFormState() }
    // Drafts are only persisted after the stored draft has been restored.
    var draftReady by remember { mutableStateOf(false) }
    val (categoryNodes, categoriesLoading) = rememberCategoryTree()

    // Runs once, when the screen enters composition. An empty stored draft is ignored, and
    // draftReady is set in every case so that autosave can start.
    LaunchedEffect(Unit) {
        val draft = ServiceLocator.draftStorage.loadDraft(DraftKey.NEW_EVENT, EventDraft::class.java)
        if (draft != null && draft.hasContent) state.applyDraft(draft)
        draftReady = true
    }
    // Keyed on draftReady, so collection starts only after the restore. This prevents the blank
    // initial state from overwriting a stored draft. drop(1) skips the snapshot taken at start.
    // debounce(500) waits for a 500 ms pause, so steady typing produces one save rather than one
    // per keystroke.
    LaunchedEffect(draftReady) {
        if (!draftReady) return@LaunchedEffect
        snapshotFlow { state.toDraft() }.drop(1).debounce(500).collectLatest { draft ->
            saveNewEventDraft(draft)
        }
    }

    // Clearing resets the form fields and removes the stored draft for a new event.
    FormScreenScaffold(
        title = stringResource(R.string.form_new_event),
        navController = navController,
        onClear = {
            state.reset()
            ServiceLocator.draftStorage.deleteDraft(DraftKey.NEW_EVENT)
        },
    ) {
        EventForm(
            state = state,
            categoryNodes = categoryNodes,
            categoriesLoading = categoriesLoading,
        )
        Spacer(Modifier.height(16.dp))
        ErrorBanner(state.submissionError)
        Spacer(Modifier.height(8.dp))
        // The button is enabled from canSubmit, and its label switches while isSubmitting is true.
        SubmitButton(
            label = stringResource(R.string.form_create_event),
            submittingLabel = stringResource(R.string.creating),
            isSubmitting = state.isSubmitting,
            isValid = state.canSubmit,
        ) {
            // Upload, create, media attach and grants run in this order inside submitNewEvent; the
            // form and draft are kept when any step fails.
            scope.launch { submitNewEvent(state, context, navController) }
        }
        Spacer(Modifier.height(32.dp))
    }
}

/**
 * Only items with an uploaded media id that are not already on the event get attached. The display
 * order is the item's position in the whole list, skipped items included. For example, with items
 * [existing, new, not uploaded, new], the two new items are sent with orders 1 and 3.
 */
internal suspend fun attachEventMedia(eventId: String, items: List<FormMediaItem>) {
    items.forEachIndexed { index, item ->
        val mediaId = item.uploadedMediaId ?: return@forEachIndexed
        if (item.isExisting) return@forEachIndexed
        // Each attach is isolated, so one failure does not stop the remaining items from being
        // attached.
        try {
            ServiceLocator.eventService.addMediaToEvent(
                eventId,
                mediaId,
                item.isPrimary,
                index,
            )
        } catch (e: Exception) {
            // Best-effort: a failed attach is skipped.
        }
    }
}

/**
 * The form cannot be shown until the event has been fetched. Until then the screen shows either a
 * loading view or an error view with retry.
 */
@Composable
fun EditEventScreen(navController: NavController, eventId: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var state by remember { mutableStateOf<EventFormState?>(null) }
    var event by remember { mutableStateOf<APIEvent?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    // The MutableState object is kept so that deleteEditedEvent can set the deleting flag itself.
    // isDeleting delegates to the same object, so the UI sees those changes.
    val isDeletingState = remember { mutableStateOf(false) }
    var isDeleting by isDeletingState
    // Incrementing this key reruns the load effect below; the retry action is what increments it.
    var loadKey by remember { mutableStateOf(0) }
    val (categoryNodes, categoriesLoading) = rememberCategoryTree()

    // Reruns whenever eventId changes or a retry bumps loadKey.
    LaunchedEffect(eventId, loadKey) {
        try {
            val fetched = ServiceLocator.eventService.fetchEvent(eventId)
            event = fetched
            // state is assigned before the grants are fetched. The form therefore appears at once,
            // with the group access section showing its loading flag.
            val loadedState = EventFormState.fromEvent(fetched).also { state = it }
            loadedState.isLoadingGroupAccess = true
            try {
                // Grants are loaded inside their own try, so a grant failure does not discard the
                // event that was already loaded.
                val grants = loadGroupGrants(
                    ownerId = eventId,
                    fetch = { loadEventGrants(it) },
                )
                // Kept as the baseline that saveGroupAccessDiff diffs against when saving.
                loadedState.originalGroupAccessGrants = grants
                // The list is cleared and refilled in place, so the form keeps the same list
                // object and sees the loaded grants.
                loadedState.groupAccessGrants.clear()
                loadedState.groupAccessGrants.addAll(grants)
            } catch (e: Exception) {
                // The failure shows only in the group access section, and the rest of the form
                // stays editable.
                loadedState.groupAccessError = e.errorMessage(
                    context.getString(R.string.form_failed_load_group_access),
                )
            } finally {
                // The finally block clears the flag whether the grants loaded or failed.
                loadedState.isLoadingGroupAccess = false
            }
        } catch (e: Exception) {
            // This is reached only when fetching the event or building the form state throws.
            // state stays null, so the error view below is shown.
            loadError = e.errorMessage(context.getString(R.string.form_failed_load_event))
        }
    }

    // Copied to a local value so the null check below smart-casts; state itself is a delegated
    // var.
    val current = state
    if (current == null) {
        // Retry clears the error first, so the loading view shows while the bumped loadKey reruns
        // the fetch.
        loadError?.let { ErrorView(message = it, onRetry = { loadError = null; loadKey++ }) } ?: LoadingView()
        return
    }

    FormScreenScaffold(
        title = stringResource(R.string.form_edit_event),
        navController = navController,
    ) {
        EventForm(
            state = current,
            categoryNodes = categoryNodes,
            categoriesLoading = categoriesLoading,
        )
        Spacer(Modifier.height(16.dp))
        ErrorBanner(current.submissionError)
        Spacer(Modifier.height(8.dp))
        // Saving is also disabled while a delete is in progress, so the two requests are not sent
        // together.
        SubmitButton(
            label = stringResource(R.string.form_save_changes),
            submittingLabel = stringResource(R.string.saving),
            isSubmitting = current.isSubmitting,
            isValid = current.canSubmit && !isDeleting,
        ) {
            // The upload, update, media changes and group access diff run in order inside
            // saveEditedEvent; a failure keeps the user on the form with the error shown.
            scope.launch { saveEditedEvent(current, context, eventId, navController) }
        }
        Spacer(Modifier.height(8.dp))
        // Only opens the confirmation dialog; the deletion itself is launched from that dialog.
        DeleteButton(
            label = stringResource(R.string.form_delete_event),
            isDeleting = isDeleting,
            onClick = { showDeleteDialog = true },
        )
        Spacer(Modifier.height(32.dp))
    }

    // Closing the dialog comes before the delete is launched, so a second confirm cannot come from
    // the same dialog.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog = false
                    scope.launch {
                        // Receives the mutable deleting state rather than its value, so that the
                        // helper can update the flag the buttons read.
                        deleteEditedEvent(eventId, navController, current, context, isDeletingState)
                    }
                }, content = eventFormsDeleteButtonContent)
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }, content = eventFormsDeleteCancelButtonContent)
            },
            title = eventFormsDeleteEventContent,
            text = {
                Text(
                    stringResource(
                        R.string.form_delete_confirmation_message,
                        event?.title ?: current.title,
                    ),
                )
            },
        )
    }
}

/**
 * Applies the form's media changes to a saved event via [saveFormMediaChanges].
 */
internal suspend fun saveEventMediaChanges(eventId: String, state: EventFormState): List<Exception> =
    saveFormMediaChanges(
        originalItems = state.originalMediaItems,
        currentItems = state.mediaItems,
        addMedia = { mediaId, isPrimary, displayOrder ->
            ServiceLocator.eventService.addMediaToEvent(eventId, mediaId, isPrimary, displayOrder)
        },
        removeMedia = { mediaId ->
            ServiceLocator.eventService.removeMediaFromEvent(eventId, mediaId)
        },
    )
