package com.telnetec.android.ui.screens.forms

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.navigation.NavController
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.rememberCameraPositionState
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.DraftKey
import com.telnetec.android.data.LocationDraft
import com.telnetec.android.data.model.APILocation
import com.telnetec.android.data.model.PlaceSearchResult
import com.telnetec.android.data.model.Visibility
import com.telnetec.android.ui.components.CategoryNode
import com.telnetec.android.ui.components.ErrorView
import com.telnetec.android.ui.components.LoadingView
import com.telnetec.android.ui.components.MapConsentGate
import com.telnetec.android.ui.components.TelneTecGoogleMap
import com.telnetec.android.ui.components.moveTo
import com.telnetec.android.ui.screens.purchase.recentOrFreshPosition
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecPrimary
import com.telnetec.android.ui.theme.TelneTecSurface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Zoom of the map picker once a position is chosen. */
private const val PICKED_ZOOM = 16f

/**
 * The place form shared by create and edit: name, map picker with place search, address with
 * suggestions, description, media, area radius, categories, visibility, details, group access.
 */
@Composable
fun LocationForm(
    state: LocationFormState,
    cameraPositionState: CameraPositionState,
    categoryNodes: List<CategoryNode>,
    categoriesLoading: Boolean,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // True while the user types in the address field; a picked or geocoded address sets it false
    // so that it doesn't start a search of its own.
    val showAddressHits = remember { mutableStateOf(false) }
    val addressOutcome = remember { mutableStateOf<AddressSearchOutcome?>(null) }
    val addressSearching = remember { mutableStateOf(false) }
    var addressEdits by remember { mutableStateOf(0) }

    // Moves the pin to a chosen position; the camera follows.
    val pick: (Double, Double) -> Unit = { lat, lon ->
        state.latitude = lat
        state.longitude = lon
        scope.launch { cameraPositionState.moveTo(lat, lon, PICKED_ZOOM, durationMs = 500) }
    }

    FormTextField(
        label = stringResource(R.string.form_name_label),
        value = state.name,
        onValueChange = { state.name = it },
        placeholder = stringResource(R.string.form_location_name_placeholder),
        errorText = stringResource(R.string.form_name_required),
    )

    // Map picker
    SectionTitle(stringResource(R.string.form_location))
    FieldCaption(stringResource(R.string.form_map_pan_caption))
    LocationMapPicker(
        state = state,
        cameraPositionState = cameraPositionState,
        onPick = pick,
        onPositionChanged = { lat, lon ->
            // The first report is the position the camera started at, which changes nothing.
            if (lat != state.latitude || lon != state.longitude) {
                state.latitude = lat
                state.longitude = lon
                scope.launch {
                    val line = withContext(Dispatchers.IO) { locationLine(context, state) }
                    if (!line.isNullOrEmpty()) {
                        showAddressHits.value = false
                        state.address = line
                    }
                }
            }
        },
        onPlaceSelected = { place ->
            if (state.name.isBlank()) state.name = place.name
            place.toAddressHit()?.let {
                showAddressHits.value = false
                state.address = it.label
            }
            if (state.openingHours.isBlank()) place.openingHours?.let { state.openingHours = it }
            if (state.sourceUrl.isBlank()) place.website?.let { state.sourceUrl = it }
            state.selectedCategoryIds = state.selectedCategoryIds + place.suggestedCategoryIds
            pick(place.latitude, place.longitude)
        },
    )
    Spacer(Modifier.height(12.dp))

    // Address with suggestions (device geocoder, then GET /geo/search)
    LaunchedEffect(state.address.trim() to addressEdits) {
        runAddressSearch(
            dependencies = state.address.trim() to addressEdits,
            context = context,
            searchAddress = { ctx, line -> OsmSearchAddresses(ctx, line) },
            addressOutcome = addressOutcome,
            addressSearching = addressSearching,
            showAddressHits = showAddressHits,
        )
    }
    SectionTitle(stringResource(R.string.form_address))
    OutlinedTextField(
        value = state.address,
        onValueChange = {
            state.address = it
            showAddressHits.value = true
            addressEdits++
        },
        modifier = Modifier.fillMaxWidth(),
        placeholder = locationFormsSearchAddressText,
        leadingIcon = locationFormsSearchIcon,
        trailingIcon = if (addressSearching.value) locationFormsProgressIndicator else null,
        singleLine = true,
        shape = RoundedCornerShape(10.dp),
        colors = formFieldColors(),
    )
    val outcome = addressOutcome.value
    if (showAddressHits.value && outcome != null) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(TelneTecSurface),
        ) {
            when {
                outcome.failed -> SuggestionNote(stringResource(R.string.form_address_search_failed), TelneTecError)
                outcome.hits.isEmpty() -> SuggestionNote(stringResource(R.string.form_address_no_results))
                else -> outcome.hits.forEach { hit ->
                    SuggestionRow(title = hit.label, detail = hit.detail) {
                        showAddressHits.value = false
                        addressOutcome.value = null
                        state.address = hit.label
                        pick(hit.latitude, hit.longitude)
                    }
                }
            }
        }
    }
    Spacer(Modifier.height(12.dp))

    FormTextField(
        label = stringResource(R.string.form_description),
        value = state.description,
        onValueChange = { state.description = it },
        placeholder = stringResource(R.string.form_location_description_placeholder),
        singleLine = false,
        maxLines = 4,
    )

    FormDivider()

    MediaSection(
        mediaItems = state.mediaItems,
        caption = stringResource(R.string.form_location_media_caption),
    )

    FormDivider()

    // The place's area is a radius around the place itself.
    SectionTitle(stringResource(R.string.area_section_title))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AreaChip(stringResource(R.string.area_exact), selected = !state.area.on) { state.area = state.area.copy(on = false) }
        AreaChip(stringResource(R.string.area_area), selected = state.area.on) { state.area = state.area.copy(on = true) }
    }
    if (state.area.on) {
        RadiusSlider(
            label = stringResource(R.string.area_radius_around_place),
            radiusKm = state.area.radiusKm,
            onChange = { state.area = state.area.copy(radiusKm = it) },
        )
    }

    FormDivider()

    CategoryPicker(categoriesLoading, categoryNodes, state.selectedCategoryIds) { state.selectedCategoryIds = it }
    FormDivider()

    DropdownField(
        label = stringResource(R.string.form_visibility),
        options = listOf(
            "public" to stringResource(R.string.form_visibility_public),
            "private" to stringResource(R.string.form_visibility_private),
        ),
        selected = state.visibility.rawValue,
        onSelect = { value -> state.visibility = if (value == "private") Visibility.PRIVATE else Visibility.PUBLIC },
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            SectionTitle(stringResource(R.string.form_open_for_all_hosts))
            FieldCaption(stringResource(R.string.form_open_for_all_hosts_caption))
        }
        Switch(
            checked = state.isPublic,
            onCheckedChange = { state.isPublic = it },
            colors = SwitchDefaults.colors(checkedTrackColor = TelneTecPrimary),
        )
    }

    FormDivider()

    SectionTitle(stringResource(R.string.form_additional_information))
    Spacer(Modifier.height(8.dp))
    FormTextField(
        label = stringResource(R.string.form_opening_hours),
        value = state.openingHours,
        onValueChange = { state.openingHours = it },
        placeholder = stringResource(R.string.form_opening_hours_placeholder),
    )
    FormTextField(
        label = stringResource(R.string.form_tags),
        value = state.tags,
        onValueChange = { state.tags = it },
        placeholder = stringResource(R.string.form_tags_placeholder),
    )
    FormTextField(
        label = stringResource(R.string.form_website_url),
        value = state.sourceUrl,
        onValueChange = { state.sourceUrl = it },
        placeholder = stringResource(R.string.form_url_placeholder),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
    )

    FormDivider()

    GroupAccessSection(
        grants = state.groupAccessGrants,
        accessLevelOptions = locationAccessLevelOptions,
        isLoading = state.isLoadingGroupAccess,
        error = state.groupAccessError,
    )
}

/**
 * The map with a pin fixed at its centre: panning reports the centre through [onPositionChanged]
 * once the camera stops. Above it the place search ("find on the map", `GET /geo/search`), whose
 * results pop up over the map; a picked result goes to [onPlaceSelected]. The my-location button
 * moves the pin to the device's position.
 */
@Composable
private fun LocationMapPicker(
    state: LocationFormState,
    cameraPositionState: CameraPositionState,
    onPick: (Double, Double) -> Unit,
    onPositionChanged: (latitude: Double, longitude: Double) -> Unit,
    onPlaceSelected: (PlaceSearchResult) -> Unit,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val currentOnPositionChanged = rememberUpdatedState(onPositionChanged)
    var query by remember { mutableStateOf("") }
    val results = remember { mutableStateOf<List<PlaceSearchResult>>(emptyList()) }
    val isSearching = remember { mutableStateOf(false) }
    val showResults = remember { mutableStateOf(false) }
    val noResults = remember { mutableStateOf(false) }
    val searchError = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(cameraPositionState) {
        snapshotFlow { cameraPositionState.isMoving }
            .collect(OsmMapPickerCollector(cameraPositionState, currentOnPositionChanged))
    }
    LaunchedEffect(query) {
        // Typing settles for 400 ms before a search; a newer query cancels this one.
        delay(400L)
        runPlaceSearch(query.trim(), context, results, isSearching, showResults, noResults, searchError)
    }
    val scope = rememberCoroutineScope()
    val myPosition: () -> Unit = { scope.launch { recentOrFreshPosition(context)?.let { (lat, lon) -> onPick(lat, lon) } } }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants -> if (grants.values.any { it }) myPosition() }

    SectionTitle(stringResource(R.string.form_osm_search_title))
    FieldCaption(stringResource(R.string.form_osm_search_hint))
    OutlinedTextField(
        value = query,
        onValueChange = { query = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = locationFormsOsmPlaceholderText,
        leadingIcon = locationFormsSearchIconAlt,
        trailingIcon = if (isSearching.value) locationFormsProgressIndicator else null,
        singleLine = true,
        shape = RoundedCornerShape(10.dp),
        colors = formFieldColors(),
    )
    searchError.value?.let {
        Text(it, modifier = Modifier.padding(top = 4.dp), color = TelneTecError, style = MaterialTheme.typography.bodySmall)
    }
    Spacer(Modifier.height(8.dp))
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(240.dp)
            .clip(RoundedCornerShape(10.dp)),
    ) {
        MapConsentGate(modifier = Modifier.fillMaxWidth().height(240.dp)) {
            TelneTecGoogleMap(
                cameraPositionState = cameraPositionState,
                modifier = Modifier.fillMaxWidth().height(240.dp),
            )
        }
        // The pin marks the centre, which is the picked position.
        Icon(
            Icons.Default.Place,
            contentDescription = null,
            modifier = Modifier.align(Alignment.Center).padding(bottom = 32.dp).size(32.dp),
            tint = TelneTecPrimary,
        )
        IconButton(
            onClick = {
                if (hasLocationPermission(context)) {
                    myPosition()
                } else {
                    permissionLauncher.launch(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                    )
                }
            },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(8.dp)
                .background(TelneTecSurface, CircleShape),
            content = locationFormsMyLocationIcon,
        )
        if (showResults.value && (results.value.isNotEmpty() || noResults.value)) {
            val inset = with(density) { 8.dp.roundToPx() }
            Popup(
                popupPositionProvider = MapSuggestionsPosition(start = inset, top = inset),
                onDismissRequest = { showResults.value = false },
                properties = PopupProperties(focusable = false),
            ) {
                Column(
                    modifier = Modifier
                        .width(300.dp)
                        .heightIn(max = 220.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(TelneTecSurface)
                        .verticalScroll(rememberScrollState()),
                ) {
                    if (noResults.value) {
                        SuggestionNote(stringResource(R.string.form_osm_no_results))
                    }
                    results.value.forEach { place ->
                        SuggestionRow(title = place.name, detail = place.displayName ?: place.address) {
                            showResults.value = false
                            onPlaceSelected(place)
                        }
                    }
                    Text(
                        stringResource(R.string.form_osm_attribution),
                        modifier = Modifier.padding(8.dp),
                        color = Color.White.copy(alpha = 0.4f),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
    Text(
        text = "%.5f, %.5f".format(state.latitude, state.longitude),
        modifier = Modifier.padding(top = 4.dp),
        color = Color.White.copy(alpha = 0.5f),
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun SuggestionRow(title: String, detail: String?, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Text(title, color = Color.White)
        if (!detail.isNullOrBlank()) {
            Text(detail, color = Color.White.copy(alpha = 0.5f), style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun SuggestionNote(text: String, color: Color = Color.White.copy(alpha = 0.6f)) {
    Text(
        text,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        color = color,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Create a place. The route may bring a position and a name ([initialLat], [initialLon],
 * [initialName]); they win over a stored draft. Edits are kept as a draft until created.
 */
@Composable
fun CreateLocationScreen(
    navController: NavController,
    initialLat: Double? = null,
    initialLon: Double? = null,
    initialName: String? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state = remember { LocationFormState() }
    var draftReady by remember { mutableStateOf(false) }
    val (categoryNodes, categoriesLoading) = rememberCategoryTree()
    val cameraPositionState = rememberCameraPositionState {
        position = CameraPosition.fromLatLngZoom(LatLng(state.latitude, state.longitude), 13f)
    }

    LaunchedEffect(Unit) {
        val draft = ServiceLocator.draftStorage.loadDraft(DraftKey.NEW_LOCATION, LocationDraft::class.java)
        if (draft != null && draft.hasContent) state.applyDraft(draft)
        if (initialLat != null && initialLon != null) {
            state.latitude = initialLat
            state.longitude = initialLon
        }
        initialName?.let { state.name = it }
        cameraPositionState.position = CameraPosition.fromLatLngZoom(LatLng(state.latitude, state.longitude), 13f)
        draftReady = true
    }
    // As on the event form: saving starts after the restore, skips the restored state and waits
    // for 500 ms without edits.
    LaunchedEffect(draftReady) {
        if (!draftReady) return@LaunchedEffect
        snapshotFlow { state.toDraft() }.drop(1).debounce(500).collectLatest { draft ->
            saveNewLocationDraft(draft)
        }
    }

    FormScreenScaffold(
        title = stringResource(R.string.form_new_place),
        navController = navController,
        onClear = {
            state.reset()
            ServiceLocator.draftStorage.deleteDraft(DraftKey.NEW_LOCATION)
        },
    ) {
        LocationForm(state, cameraPositionState, categoryNodes, categoriesLoading)
        Spacer(Modifier.height(16.dp))
        ErrorBanner(state.submissionError)
        Spacer(Modifier.height(8.dp))
        SubmitButton(
            label = stringResource(R.string.form_create_place),
            submittingLabel = stringResource(R.string.creating),
            isSubmitting = state.isSubmitting,
            isValid = state.canSubmit,
        ) {
            scope.launch { submitNewLocation(state, context, navController) }
        }
        Spacer(Modifier.height(32.dp))
    }
}

/** Edit the place [locationId]: save the form, or delete the place after a confirm. */
@Composable
fun EditLocationScreen(navController: NavController, locationId: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var state by remember { mutableStateOf<LocationFormState?>(null) }
    var location by remember { mutableStateOf<APILocation?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    val isDeletingState = remember { mutableStateOf(false) }
    val isDeleting by isDeletingState
    // Only used as the LaunchedEffect key. Bumping it re-runs the fetch.
    var loadKey by remember { mutableStateOf(0) }
    val (categoryNodes, categoriesLoading) = rememberCategoryTree()
    val cameraPositionState = rememberCameraPositionState()

    LaunchedEffect(locationId, loadKey) {
        try {
            val fetched = ServiceLocator.locationService.fetchLocation(locationId)
            location = fetched
            val loadedState = LocationFormState.fromLocation(fetched)
            cameraPositionState.position =
                CameraPosition.fromLatLngZoom(LatLng(loadedState.latitude, loadedState.longitude), PICKED_ZOOM)
            state = loadedState
            loadedState.isLoadingGroupAccess = true
            try {
                val grants = loadGroupGrants(ownerId = locationId, fetch = { fetchLocationAccessGrants(it) })
                loadedState.originalGroupAccessGrants = grants
                loadedState.groupAccessGrants.clear()
                loadedState.groupAccessGrants.addAll(grants)
            } catch (e: Exception) {
                loadedState.groupAccessError = e.errorMessage(context.getString(R.string.form_failed_load_group_access))
            } finally {
                loadedState.isLoadingGroupAccess = false
            }
        } catch (e: Exception) {
            loadError = e.errorMessage(context.getString(R.string.form_failed_load_location))
        }
    }

    val current = state
    if (current == null) {
        loadError?.let { ErrorView(message = it, onRetry = { loadError = null; loadKey++ }) } ?: LoadingView()
        return
    }

    FormScreenScaffold(
        title = stringResource(R.string.form_edit_place),
        navController = navController,
    ) {
        LocationForm(current, cameraPositionState, categoryNodes, categoriesLoading)
        Spacer(Modifier.height(16.dp))
        ErrorBanner(current.submissionError)
        Spacer(Modifier.height(8.dp))
        SubmitButton(
            label = stringResource(R.string.form_save_changes),
            submittingLabel = stringResource(R.string.saving),
            isSubmitting = current.isSubmitting,
            isValid = current.canSubmit && !isDeleting,
        ) {
            scope.launch { submitLocationEdit(current, context, locationId, navController) }
        }
        Spacer(Modifier.height(8.dp))
        DeleteButton(
            label = stringResource(R.string.form_delete_place),
            isDeleting = isDeleting,
            onClick = { showDeleteDialog = true },
        )
        Spacer(Modifier.height(32.dp))
    }

    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog = false
                    scope.launch { deleteLocationAndExit(locationId, navController, current, context, isDeletingState) }
                }, content = locationFormsDeleteButtonContent)
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }, content = locationFormsCancelButtonContent)
            },
            title = locationFormsDeletePlaceText,
            text = {
                Text(stringResource(R.string.form_delete_confirmation_message, location?.name ?: current.name))
            },
        )
    }
}

/**
 * Links the newly uploaded media to a freshly created place, at their position in the list.
 * Best-effort: a failed link is skipped and the rest are still tried.
 */
internal suspend fun attachLocationMedia(locationId: String, items: List<FormMediaItem>) {
    items.forEachIndexed { index, item ->
        val mediaId = item.uploadedMediaId ?: return@forEachIndexed
        if (item.isExisting) return@forEachIndexed
        try {
            ServiceLocator.locationService.addMediaToLocation(locationId, mediaId, item.isPrimary, index)
        } catch (e: Exception) {
            // Best-effort: a failed attach is skipped.
        }
    }
}

/** Applies the form's media changes to a saved place via [saveFormMediaChanges]. */
internal suspend fun saveLocationMediaChanges(locationId: String, state: LocationFormState): List<Exception> =
    saveFormMediaChanges(
        originalItems = state.originalMediaItems,
        currentItems = state.mediaItems,
        addMedia = { mediaId, isPrimary, displayOrder ->
            ServiceLocator.locationService.addMediaToLocation(locationId, mediaId, isPrimary, displayOrder)
        },
        removeMedia = { mediaId -> ServiceLocator.locationService.removeMediaFromLocation(locationId, mediaId) },
    )
