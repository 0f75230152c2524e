/*
 * Holds the Compose-observable fields of an event create/edit form and converts them to an API
 * request or a saved draft. fromEvent fills the form from an existing event and records the
 * original area and media, which later comparisons and reset rely on. The UI edits the fields
 * directly, canSubmit decides whether submission is allowed, and toRequest builds the outgoing
 * EventRequest. toDraft and applyDraft round-trip the text fields through ISO timestamps, and
 * reset returns the form to its blank defaults.
 */
package com.telnetec.android.ui.screens.forms

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.telnetec.android.data.EventDraft
import com.telnetec.android.data.model.APIEvent
import com.telnetec.android.data.model.AreaChange
import com.telnetec.android.data.model.AreaDraft
import com.telnetec.android.data.model.DateUtils
import com.telnetec.android.data.model.EntryArea
import com.telnetec.android.data.model.EventRequest
import com.telnetec.android.data.model.EventStatus
import com.telnetec.android.data.model.GroupAccessGrant
import com.telnetec.android.data.model.Visibility
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * State holder for Event create/edit forms.
 */
class EventFormState {
    var title by mutableStateOf("")
    var startDate by mutableStateOf(LocalDateTime.now())
    /**
     * The end time starts one hour after the start, so canSubmit's end-after-start check passes on
     * a fresh form.
     */
    var endDate by mutableStateOf(LocalDateTime.now().plusHours(1))
    var description by mutableStateOf("")
    var selectedLocationId by mutableStateOf<String?>(null)
    var selectedLocationName by mutableStateOf("")
    var selectedCategoryIds by mutableStateOf<Set<String>>(emptySet())
    var visibility by mutableStateOf(Visibility.PUBLIC)
    var status by mutableStateOf(EventStatus.SCHEDULED)
    /**
     * Capacity is kept as raw text; toRequest sends null for empty or non-numeric input such as
     * "abc".
     */
    var capacity by mutableStateOf("")
    var ticketUrl by mutableStateOf("")
    var tags by mutableStateOf("")
    var sourceUrl by mutableStateOf("")

    val mediaItems = mutableStateListOf<FormMediaItem>()
    /**
     * These are plain properties, not Compose state, so changing them never triggers
     * recomposition. fromEvent is the only place in this class that sets this one.
     */
    var originalMediaItems: List<FormMediaItem> = emptyList()

    // Group access
    val groupAccessGrants = mutableStateListOf<GroupAccessGrant>()
    /**
     * reset refills groupAccessGrants from this list rather than leaving it empty. Nothing in this
     * class assigns it.
     */
    var originalGroupAccessGrants: List<GroupAccessGrant> = emptyList()
    var isLoadingGroupAccess by mutableStateOf(false)
    var groupAccessError by mutableStateOf<String?>(null)

    var isSubmitting by mutableStateOf(false)
    var submissionError by mutableStateOf<String?>(null)

    // The work area — the choice between exact and fuzzed.
    var area by mutableStateOf(AreaDraft.EXACT)
    /**
     * Only fromEvent sets this, so a new form compares against EXACT.
     */
    var originalArea: AreaDraft = AreaDraft.EXACT

    // The centre of the linked place, taken from the event when editing.
    var linkedPlaceCentre by mutableStateOf<Pair<Double, Double>?>(null)

    /**
     * The title must contain a non-whitespace character, and the end must be strictly after the
     * start, so equal times fail.
     */
    val canSubmit: Boolean
        get() = title.trim().isNotEmpty() && endDate.isAfter(startDate) && !area.blocksSave

    /** What's being asked of the area, if anything, relative to what
     * it started as. */
    val areaChange: AreaChange<EntryArea>
        get() = area.change(originalArea.on)

    /**
     * Worked examples: 90 minutes gives "1h 30m", 120 gives "2h", and 45 gives "45m".
     */
    val durationString: String
        get() {
            val minutes = Duration.between(startDate, endDate).toMinutes()
            val hours = minutes / 60
            val mins = minutes % 60
            return when {
                hours > 0 && mins > 0 -> "${hours}h ${mins}m"
                hours > 0 -> "${hours}h"
                else -> "${mins}m"
            }
        }

    /**
     * Converts using the device's current default zone, so the same form fields map to a different
     * instant in a different zone.
     */
    private fun LocalDateTime.toInstant(): Instant =
        atZone(ZoneId.systemDefault()).toInstant()

    /**
     * Empty strings and an empty category set become null. Only the title is trimmed, so a
     * whitespace-only description is still sent.
     */
    fun toRequest(): EventRequest = EventRequest.create(
        title = title.trim(),
        description = description.takeIf { it.isNotEmpty() },
        startTime = startDate.toInstant(),
        endTime = endDate.toInstant(),
        locationId = selectedLocationId,
        visibility = visibility,
        sourceUrl = sourceUrl.takeIf { it.isNotEmpty() },
        status = status,
        tags = tagsToList(tags),
        capacity = capacity.toIntOrNull(),
        ticketUrl = ticketUrl.takeIf { it.isNotEmpty() },
        categoryIds = selectedCategoryIds.toList().takeIf { it.isNotEmpty() },
    )

    /**
     * Unlike toRequest, the draft keeps the raw text (untrimmed title, unparsed capacity) so
     * editing can resume exactly. Dates are stored as ISO instants, and savedAt records when the
     * draft was written.
     */
    fun toDraft(): EventDraft = EventDraft(
        title = title,
        startDate = startDate.toInstant().let { DateUtils.formatIso(it) },
        endDate = endDate.toInstant().let { DateUtils.formatIso(it) },
        description = description,
        selectedLocationId = selectedLocationId,
        selectedLocationName = selectedLocationName,
        selectedCategoryIds = selectedCategoryIds.toList(),
        visibility = visibility.rawValue,
        status = status.rawValue,
        capacity = capacity,
        ticketUrl = ticketUrl,
        tags = tags,
        sourceUrl = sourceUrl,
        savedAt = DateUtils.formatIso(Instant.now()),
    )

    fun applyDraft(draft: EventDraft) {
        title = draft.title
        // If the stored date cannot be parsed, the current value is kept instead of failing.
        startDate = DateUtils.parseIso(draft.startDate)?.let { LocalDateTime.ofInstant(it, ZoneId.systemDefault()) } ?: startDate
        endDate = DateUtils.parseIso(draft.endDate)?.let { LocalDateTime.ofInstant(it, ZoneId.systemDefault()) } ?: endDate
        description = draft.description
        selectedLocationId = draft.selectedLocationId
        selectedLocationName = draft.selectedLocationName
        selectedCategoryIds = draft.selectedCategoryIds.toSet()
        // An unknown raw value falls back to the same defaults a new form uses.
        visibility = Visibility.entries.find { it.rawValue == draft.visibility } ?: Visibility.PUBLIC
        status = EventStatus.entries.find { it.rawValue == draft.status } ?: EventStatus.SCHEDULED
        capacity = draft.capacity
        ticketUrl = draft.ticketUrl
        tags = draft.tags
        sourceUrl = draft.sourceUrl
    }

    /**
     * originalArea, originalMediaItems and isSubmitting are left untouched. Both dates are
     * recomputed from the current time.
     */
    fun reset() {
        title = ""
        startDate = LocalDateTime.now()
        endDate = LocalDateTime.now().plusHours(1)
        description = ""
        selectedLocationId = null
        selectedLocationName = ""
        linkedPlaceCentre = null
        area = AreaDraft.EXACT
        selectedCategoryIds = emptySet()
        visibility = Visibility.PUBLIC
        status = EventStatus.SCHEDULED
        capacity = ""
        ticketUrl = ""
        tags = ""
        sourceUrl = ""
        mediaItems.clear()
        groupAccessGrants.clear()
        groupAccessGrants.addAll(originalGroupAccessGrants)
        submissionError = null
    }

    companion object {
        /**
         * A missing start or end instant leaves the default set at construction. linkedPlaceCentre
         * is set only when both coordinates are present. originalArea is copied after area so that
         * areaChange starts with no difference. The same existing list fills mediaItems and
         * becomes originalMediaItems; mediaItems is a separate state list, so later edits to it do
         * not alter the snapshot.
         */
        fun fromEvent(event: APIEvent): EventFormState = EventFormState().apply {
            title = event.title
            event.startInstant?.let { startDate = LocalDateTime.ofInstant(it, ZoneId.systemDefault()) }
            event.endInstant?.let { endDate = LocalDateTime.ofInstant(it, ZoneId.systemDefault()) }
            description = event.description ?: ""
            selectedLocationId = event.location
            selectedLocationName = event.locationName ?: ""
            linkedPlaceCentre = event.latitudeDouble?.let { lat ->
                event.longitudeDouble?.let { lng -> lat to lng }
            }
            area = AreaDraft.of(event.area)
            originalArea = area
            visibility = event.visibility
            status = event.status
            capacity = event.capacity?.toString() ?: ""
            ticketUrl = event.ticketUrl ?: ""
            tags = event.tags ?: ""
            sourceUrl = event.sourceUrl ?: ""
            selectedCategoryIds = event.categories?.map { it.id }?.toSet() ?: emptySet()
            val existing = event.media?.map { FormMediaItem.fromExisting(it) } ?: emptyList()
            mediaItems.addAll(existing)
            originalMediaItems = existing
        }
    }
}
