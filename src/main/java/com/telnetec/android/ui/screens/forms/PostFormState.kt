/*
 * Holds the Compose-observable fields of the post create/edit form, which the UI reads and writes
 * directly. A form starts empty or comes from fromPost, which also records the loaded area and
 * media as plain, non-observed baselines. toRequest builds the API payload, while toDraft and
 * applyDraft save and restore a local draft of the text and selection fields. reset returns the
 * fields to defaults, refilling group grants from their baseline.
 */
package com.telnetec.android.ui.screens.forms

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.telnetec.android.data.PostDraft
import com.telnetec.android.data.model.APIPost
import com.telnetec.android.data.model.AreaChange
import com.telnetec.android.data.model.AreaDraft
import com.telnetec.android.data.model.DateUtils
import com.telnetec.android.data.model.EntryArea
import com.telnetec.android.data.model.GroupAccessGrant
import com.telnetec.android.data.model.PostRequest
import com.telnetec.android.data.model.PostStatus
import com.telnetec.android.data.model.Visibility
import java.time.Instant

/**
 * Observable state of the post create/edit form.
 */
class PostFormState {
    /**
     * Trimmed only in canSubmit and toRequest, so a whitespace-only title blocks submission but is
     * kept as typed in drafts.
     */
    var title: String by mutableStateOf("")
    var description: String by mutableStateOf("")
    var visibility: Visibility by mutableStateOf(Visibility.PUBLIC)
    var status: PostStatus by mutableStateOf(PostStatus.DRAFT)
    /**
     * Raw user text: toDraft stores it unchanged, while toRequest passes it through tagsToList and
     * rejoins any result with a plain comma.
     */
    var tags: String by mutableStateOf("") // comma separated
    var selectedLocationId: String? by mutableStateOf(null)
    var selectedLocationName: String by mutableStateOf("")
    /**
     * The linked location's latitude/longitude, used to centre the area map.
     */
    var linkedPlaceCentre: Pair<Double, Double>? by mutableStateOf(null)
    var area: AreaDraft by mutableStateOf(AreaDraft.EXACT)
    /** Area as loaded, compared against in [areaChange]. */
    var originalArea: AreaDraft = AreaDraft.EXACT
    var sourceUrl: String by mutableStateOf("")
    var selectedCategoryIds: Set<String> by mutableStateOf(emptySet())
    val mediaItems = mutableStateListOf<FormMediaItem>()
    /**
     * Baseline from fromPost; reset clears mediaItems but keeps this list.
     */
    var originalMediaItems: List<FormMediaItem> = emptyList()
    val groupAccessGrants = mutableStateListOf<GroupAccessGrant>()
    /**
     * reset copies these back into groupAccessGrants, so grants added since loading are dropped
     * and the loaded ones stay.
     */
    var originalGroupAccessGrants: List<GroupAccessGrant> = emptyList()
    var isLoadingGroupAccess: Boolean by mutableStateOf(false)
    var groupAccessError: String? by mutableStateOf(null)
    var isSubmitting: Boolean by mutableStateOf(false)
    var submissionError: String? by mutableStateOf(null)

    /** Change of the area relative to the loaded one. */
    val areaChange: AreaChange<EntryArea>
        get() = area.change(originalArea.on)

    /** Title present and area not blocking the save. */
    val canSubmit: Boolean
        get() = title.trim().isNotEmpty() && !area.blocksSave

    /** Request payload: trimmed title, tags joined by `,`, empty fields sent as null. */
    fun toRequest(): PostRequest {
        // description and sourceUrl are not trimmed, so "  " is sent as-is; only an exactly empty
        // string becomes null.
        return PostRequest(
            title = title.trim(),
            description = description.takeIf { it.isNotEmpty() },
            visibility = visibility,
            status = status,
            tags = tagsToList(tags)?.joinToString(","),
            locationId = selectedLocationId,
            sourceUrl = sourceUrl.takeIf { it.isNotEmpty() },
            categoryIds = selectedCategoryIds.toList().takeIf { it.isNotEmpty() }
        )
    }

    /** Snapshot of the form for saving as a draft; tags kept as the raw comma string. */
    fun toDraft(): PostDraft = PostDraft(
        title = title,
        description = description,
        visibility = visibility.rawValue,
        status = status.rawValue,
        tags = tags,
        selectedLocationId = selectedLocationId,
        sourceUrl = sourceUrl,
        selectedCategoryIds = selectedCategoryIds.toList(),
        savedAt = DateUtils.formatIso(Instant.now())
    )

    /**
     * Unknown raw values fall back to defaults: a status string matching no PostStatus entry
     * restores as DRAFT. Location name, map centre and area are not part of the draft and stay as
     * they were.
     */
    fun applyDraft(draft: PostDraft) {
        title = draft.title
        description = draft.description
        visibility = Visibility.entries.find { it.rawValue == draft.visibility } ?: Visibility.PUBLIC
        status = PostStatus.entries.find { it.rawValue == draft.status } ?: PostStatus.DRAFT
        tags = draft.tags
        selectedLocationId = draft.selectedLocationId
        sourceUrl = draft.sourceUrl
        selectedCategoryIds = draft.selectedCategoryIds.toSet()
        // mediaItems / groupAccessGrants / originalGroupAccessGrants left unchanged.
    }

    fun reset() {
        title = ""
        description = ""
        visibility = Visibility.PUBLIC
        status = PostStatus.DRAFT
        tags = ""
        selectedLocationId = null
        selectedLocationName = ""
        linkedPlaceCentre = null
        area = AreaDraft.EXACT
        sourceUrl = ""
        selectedCategoryIds = emptySet()
        // Media and grant baselines are not cleared, so a reset edit form still compares against
        // the loaded post.
        mediaItems.clear()
        // Reset clears pending grants but retains any fetched in edit mode.
        groupAccessGrants.clear()
        groupAccessGrants.addAll(originalGroupAccessGrants)
        submissionError = null
    }

    companion object {
        /**
         * Missing optional fields become "" or an empty collection, so the form never holds null
         * text.
         */
        fun fromPost(post: APIPost): PostFormState = PostFormState().apply {
            title = post.title
            description = post.description ?: ""
            visibility = post.visibility
            status = post.status
            tags = post.tags ?: ""
            selectedLocationId = post.location
            selectedLocationName = post.locationName ?: ""
            // Only set when both coordinates are present.
            linkedPlaceCentre = post.locationLatitudeDouble
                ?.let { lat -> post.locationLongitudeDouble?.let { lon -> lat to lon } }
            area = AreaDraft.of(post.area)
            // Set after area so both start equal, and areaChange measures edits from the loaded
            // value.
            originalArea = area
            sourceUrl = post.sourceUrl ?: ""
            // A null categories list gives an empty set, which toRequest then sends as null.
            selectedCategoryIds = post.categories?.map { it.id }?.toSet() ?: emptySet()
            // The same list becomes the baseline, while mediaItems gets its own copy of the
            // elements, so later edits to mediaItems leave originalMediaItems unchanged.
            val existing = post.media?.map { FormMediaItem.fromExisting(it) } ?: emptyList()
            mediaItems.addAll(existing)
            originalMediaItems = existing
        }
    }
}
