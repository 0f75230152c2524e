/*
 * Holds the location editor's fields as Compose state, so edits trigger recomposition, and
 * converts them to a LocationRequest for submission or a LocationDraft for saving. fromLocation
 * fills the fields from a fetched location and records baselines (originalArea,
 * originalMediaItems) that later comparisons use. applyDraft loads a saved draft back in. reset
 * returns fields to defaults, but copies group grants back from originalGroupAccessGrants, so that
 * list must be set first for reset to restore anything.
 */
package com.telnetec.android.ui.screens.forms

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.mutableStateListOf
import com.telnetec.android.data.LocationDraft
import com.telnetec.android.data.model.APILocation
import com.telnetec.android.data.model.AreaChange
import com.telnetec.android.data.model.AreaDraft
import com.telnetec.android.data.model.DateUtils
import com.telnetec.android.data.model.GroupAccessGrant
import com.telnetec.android.data.model.LocationRequest
import com.telnetec.android.data.model.Visibility
import java.time.Instant

/**
 * Shared form state for creating and editing locations.
 */
class LocationFormState {
    var name by mutableStateOf("")
    /**
     * The same default coordinates are repeated in reset and as fallbacks in fromLocation; keep
     * all three in step.
     */
    var latitude by mutableStateOf(52.5095)
    var longitude by mutableStateOf(13.456)
    var address by mutableStateOf("")
    var description by mutableStateOf("")
    var selectedCategoryIds by mutableStateOf(setOf<String>())
    var visibility by mutableStateOf(Visibility.PUBLIC)
    var isPublic by mutableStateOf(true)
    var openingHours by mutableStateOf("")
    var tags by mutableStateOf("")
    var sourceUrl by mutableStateOf("")
    var timezone by mutableStateOf("")

    // Area of the location; [AreaDraft.EXACT] when no area radius is set.
    var area by mutableStateOf(AreaDraft.EXACT)
    /**
     * Trims first, so a name of only spaces, such as "  ", gives false.
     */
    val canSubmit: Boolean get() = name.trim().isNotEmpty()

    val mediaItems: SnapshotStateList<FormMediaItem> = mutableStateListOf<FormMediaItem>()

    /**
     * Set by fromLocation to the loaded media; reset clears mediaItems but leaves this list
     * unchanged.
     */
    var originalMediaItems: List<FormMediaItem> = emptyList()

    /// Per-group access grants; [reset] restores them from [originalGroupAccessGrants].
    val groupAccessGrants: SnapshotStateList<GroupAccessGrant> = mutableStateListOf<GroupAccessGrant>()

    /**
     * Not set in this class; reset copies it into groupAccessGrants.
     */
    var originalGroupAccessGrants: List<GroupAccessGrant> = emptyList()

    var isLoadingGroupAccess by mutableStateOf(false)
    var groupAccessError by mutableStateOf<String?>(null)

    var isSubmitting by mutableStateOf(false)
    var submissionError by mutableStateOf<String?>(null)

    /// Snapshot of the area taken when populating from a location; used by
    /// [areaRadiusChange] to compare against the edited [area].
    var originalArea: AreaDraft = AreaDraft.EXACT
    /**
     * Passes only originalArea.on, the loaded area's on flag, to area.radiusChange, not the
     * original radius.
     */
    val areaRadiusChange: AreaChange<Double>
        get() = area.radiusChange(originalArea.on)

    fun toRequest(): LocationRequest {
        // Only name is trimmed; empty optional strings and an empty category set become null, but
        // an address of " " is sent as " ".
        return LocationRequest.create(
            name = name.trim(),
            address = address.ifEmpty { null },
            latitude = latitude,
            longitude = longitude,
            description = description.ifEmpty { null },
            visibility = visibility,
            isPublic = isPublic,
            timezone = timezone.ifEmpty { null },
            sourceUrl = sourceUrl.ifEmpty { null },
            openingHours = openingHours.ifEmpty { null },
            tags = tagsToList(tags),
            categoryIds = selectedCategoryIds.toList().ifEmpty { null }
        )
    }

    /**
     * Keeps raw, untrimmed strings and stores visibility as its rawValue; area and media are not
     * part of the draft, and savedAt is the current instant as ISO text.
     */
    fun toDraft(): LocationDraft = LocationDraft(
        name = name,
        latitude = latitude,
        longitude = longitude,
        uploadedIconId = null,
        address = address,
        description = description,
        selectedCategoryIds = selectedCategoryIds.toList(),
        visibility = visibility.rawValue,
        isPublic = isPublic,
        openingHours = openingHours,
        tags = tags,
        sourceUrl = sourceUrl,
        timezone = timezone,
        savedAt = DateUtils.formatIso(Instant.now())
    )

    fun applyDraft(draft: LocationDraft) {
        name = draft.name
        // A null coordinate in the draft leaves the current value in place.
        draft.latitude?.let { latitude = it }
        draft.longitude?.let { longitude = it }
        address = draft.address
        description = draft.description
        selectedCategoryIds = draft.selectedCategoryIds.toSet()
        // Inverse of toDraft's rawValue mapping; an unknown raw value falls back to PUBLIC.
        visibility = Visibility.entries.firstOrNull { it.rawValue == draft.visibility } ?: Visibility.PUBLIC
        isPublic = draft.isPublic
        openingHours = draft.openingHours
        tags = draft.tags
        sourceUrl = draft.sourceUrl
        timezone = draft.timezone
    }

    fun reset() {
        name = ""
        // originalArea is not reset, so areaRadiusChange still compares against the last loaded
        // area.
        area = AreaDraft.EXACT
        latitude = 52.5095
        longitude = 13.456
        address = ""
        description = ""
        selectedCategoryIds = emptySet()
        visibility = Visibility.PUBLIC
        isPublic = true
        openingHours = ""
        tags = ""
        sourceUrl = ""
        timezone = ""
        mediaItems.clear()
        // Reset reverts to the as-loaded grants.
        groupAccessGrants.clear()
        // Cleared first, so the list ends up exactly equal to the originals, with no duplicates.
        groupAccessGrants.addAll(originalGroupAccessGrants)
        submissionError = null
    }

    companion object {
        /// Populate from an existing location.
        fun fromLocation(location: APILocation): LocationFormState {
            val state = LocationFormState()
            state.name = location.name
            state.latitude = location.latitudeDouble ?: 52.5095
            state.longitude = location.longitudeDouble ?: 13.456
            state.address = location.address ?: ""
            state.description = location.description ?: ""
            state.visibility = location.visibility
            // A radius of 2.5 becomes AreaDraft(on = true, radiusKm = 2.5); a null radius becomes
            // EXACT.
            state.area = location.areaRadius?.let { AreaDraft(on = true, radiusKm = it) } ?: AreaDraft.EXACT
            // Captured before any edits, giving areaRadiusChange its baseline.
            state.originalArea = state.area
            state.isPublic = location.isPublic ?: true
            state.openingHours = location.openingHours ?: ""
            state.tags = location.tags ?: ""
            state.sourceUrl = location.sourceUrl ?: ""
            state.timezone = location.timezone ?: ""
            state.selectedCategoryIds = location.categories?.map { it.id }?.toSet() ?: emptySet()
            val items = location.media?.map { FormMediaItem.fromExisting(it) } ?: emptyList()
            state.mediaItems.addAll(items)
            // The same list is kept as the baseline, while mediaItems receives its own copy of the
            // references through addAll.
            state.originalMediaItems = items
            return state
        }
    }
}
