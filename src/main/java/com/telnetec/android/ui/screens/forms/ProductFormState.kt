package com.telnetec.android.ui.screens.forms

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.telnetec.android.data.ProductDraft
import com.telnetec.android.data.model.APIProduct
import com.telnetec.android.data.model.AreaChange
import com.telnetec.android.data.model.AreaDraft
import com.telnetec.android.data.model.DateUtils
import com.telnetec.android.data.model.EntryArea
import com.telnetec.android.data.model.ProductRequest
import com.telnetec.android.data.model.ProductStatus
import java.time.Instant
import java.time.LocalDateTime

// Shared form state for the Create/Edit Product flow.
class ProductFormState {
    /**
     * Numeric fields are kept as text so partial input survives; they are parsed only when read or
     * submitted.
     */
    var title by mutableStateOf("")
    var priceOriginal by mutableStateOf("")
    var currency by mutableStateOf("EUR")
    var isFree by mutableStateOf(false)
    var discountPercent by mutableStateOf("")
    var description by mutableStateOf("")
    var selectedCategoryIds by mutableStateOf<Set<String>>(emptySet())
    var selectedLocationIds by mutableStateOf<Set<String>>(emptySet())
    var primaryLocationId by mutableStateOf<String?>(null)
    // Coarse area of the product. When it is on, no locations or postal fields are sent.
    var area by mutableStateOf(AreaDraft.EXACT)

    // The area as it was when loaded (set in fromProduct).
    var originalArea: AreaDraft = AreaDraft.EXACT

    // Change of the area relative to the loaded one.
    val areaChange: AreaChange<EntryArea>
        get() = area.change(originalArea.on)
    var productUrl by mutableStateOf("")
    var tags by mutableStateOf("")
    var toxInfo by mutableStateOf("")
    var status by mutableStateOf(ProductStatus.DRAFT)
    var claimHoldMinutes by mutableStateOf("")
    var claimOfferMinutes by mutableStateOf("")
    var pickupFrom by mutableStateOf<LocalDateTime?>(null)
    var pickupUntil by mutableStateOf<LocalDateTime?>(null)
    var maxQuantityPerClaim by mutableStateOf("")

    // Postal-code mode (used instead of named locations)
    var usesPostalCode by mutableStateOf(false)
    var postalCode by mutableStateOf("")

    // Postal state of the product as it was loaded (set in fromProduct).
    var loadedInPostalMode: Boolean = false
    var loadedPostalCode: String? = null
    var loadedCountryCode: String? = null

    // Marketplace group the product is bound to, carried through on edit. Null otherwise.
    var marketplaceGroupId by mutableStateOf<String?>(null)

    val mediaItems = mutableStateListOf<FormMediaItem>()
    var originalMediaItems: List<FormMediaItem> = emptyList()

    // UI state
    var isSubmitting by mutableStateOf(false)
    var submissionError by mutableStateOf<String?>(null)

    // Snapshot values (populated from APIProduct on edit)
    var originalRatingProduct: Double? = null
    var originalRatingCompany: Double? = null
    var originalScanId: String? = null

    // False when the loaded product has neither named locations nor a postal code;
    // then the form can be submitted without a location.
    var requiresLocation: Boolean = true

    // Snapshot of the form for a locally stored draft.
    fun toDraft() = ProductDraft(
        title = title,
        currency = currency,
        isFree = isFree,
        description = description,
        selectedCategoryIds = selectedCategoryIds.toList(),
        selectedLocationIds = selectedLocationIds.toList(),
        primaryLocationId = primaryLocationId,
        price = priceOriginal,
        priceOriginal = priceOriginal,
        discountPercent = discountPercent,
        productUrl = productUrl,
        tags = tags,
        toxInfo = toxInfo,
        status = status.rawValue,
        claimHoldMinutes = claimHoldMinutes,
        claimOfferMinutes = claimOfferMinutes,
        pickupFrom = pickupFrom?.let { localDateTimeToIso(it) },
        pickupUntil = pickupUntil?.let { localDateTimeToIso(it) },
        maxQuantityPerClaim = maxQuantityPerClaim,
        usesPostalCode = usesPostalCode,
        postalCode = postalCode,
        savedAt = DateUtils.formatIso(Instant.now())
    )

    /**
     * Area, media, marketplace group and the loaded snapshots are not part of a draft and keep
     * their current values.
     */
    fun applyDraft(draft: ProductDraft) {
        title = draft.title
        currency = draft.currency
        isFree = draft.isFree
        description = draft.description
        selectedCategoryIds = draft.selectedCategoryIds.toSet()
        selectedLocationIds = draft.selectedLocationIds.toSet()
        primaryLocationId = draft.primaryLocationId
        // An empty `priceOriginal` falls back to `price`. `toDraft` always writes the same text to
        // both.
        priceOriginal = draft.priceOriginal.ifEmpty { draft.price }
        discountPercent = draft.discountPercent
        productUrl = draft.productUrl
        tags = draft.tags
        toxInfo = draft.toxInfo
        // An unknown raw status falls back to DRAFT rather than failing.
        status = ProductStatus.entries.firstOrNull { it.rawValue == draft.status } ?: ProductStatus.DRAFT
        claimHoldMinutes = draft.claimHoldMinutes
        claimOfferMinutes = draft.claimOfferMinutes
        pickupFrom = isoToLocalDateTime(draft.pickupFrom)
        pickupUntil = isoToLocalDateTime(draft.pickupUntil)
        maxQuantityPerClaim = draft.maxQuantityPerClaim
        usesPostalCode = draft.usesPostalCode
        postalCode = draft.postalCode
    }

    /**
     * Clears the editable fields back to the constructor defaults. The loaded snapshots
     * (`original*`, `loaded*`, `requiresLocation`, `originalArea`, `originalMediaItems`,
     * `marketplaceGroupId`) and `isSubmitting` are left untouched.
     */
    fun reset() {
        title = ""
        priceOriginal = ""
        currency = "EUR"
        isFree = false
        discountPercent = ""
        description = ""
        selectedCategoryIds = emptySet()
        selectedLocationIds = emptySet()
        primaryLocationId = null
        area = AreaDraft.EXACT
        productUrl = ""
        tags = ""
        toxInfo = ""
        status = ProductStatus.DRAFT
        claimHoldMinutes = ""
        claimOfferMinutes = ""
        pickupFrom = null
        pickupUntil = null
        maxQuantityPerClaim = ""
        usesPostalCode = false
        postalCode = ""
        mediaItems.clear()
        submissionError = null
    }

    // Whether the form has enough location data to proceed
    val hasLocation: Boolean
        get() = if (usesPostalCode) isPlausiblePostalCode(postalCode)
                else selectedLocationIds.isNotEmpty()

    // Postal-code fields to write on save (postalCode?, countryCode?).
    //   • postal mode with the code unchanged from what was loaded → pass nothing.
    //   • postal mode otherwise → send the trimmed code and the loaded country, else "DE".
    //   • loaded in postal mode but switched away → send an empty code to clear it.
    //   • otherwise → pass nothing.
    internal fun postalFields(): Pair<String?, String?> {
        val trimmed = postalCode.trim()
        return when {
            // `loadedPostalCode` was trimmed on load, so surrounding spaces or a change of letter
            // case alone count as unchanged, and nothing is resent.
            usesPostalCode && loadedInPostalMode && trimmed.equals(loadedPostalCode, ignoreCase = true) ->
                Pair(null, null)
            usesPostalCode -> Pair(trimmed, loadedCountryCode ?: "DE")
            // An empty string, not null, is what asks for the stored postal code to be cleared;
            // null means leave it as is.
            loadedInPostalMode -> Pair("", null)
            else -> Pair(null, null)
        }
    }

    /**
     * The location condition is met by a complete area, by valid location input, or when the
     * loaded product had no location to begin with.
     */
    val canSubmit: Boolean
        get() = title.trim().isNotEmpty() &&
            (isFree || priceOriginal.isNotEmpty()) && !area.blocksSave &&
            (area.isComplete || hasLocation || !requiresLocation)

    // Computed / convenience
    val priceOriginalDouble: Double?
        get() = priceOriginal.takeIf { it.isNotEmpty() }?.replace(",", ".")?.toDoubleOrNull()

    /**
     * A comma is read as a decimal point, so "3,5" becomes 3.5. Text that still fails to parse
     * gives null, as if nothing were entered.
     */
    val discountPercentDouble: Double?
        get() = discountPercent.takeIf { it.isNotEmpty() }?.replace(",", ".")?.toDoubleOrNull()

    val hasDiscount: Boolean
        get() = !isFree && priceOriginalDouble != null && (discountPercentDouble ?: 0.0) > 0

    val calculatedCurrentPrice: Double?
        get() {
            val orig = priceOriginalDouble ?: return null
            val pct = discountPercentDouble
            // A discount outside (0, 100] is ignored and the original price is kept. Example: "40"
            // with "10" gives 36.0, while "40" with "150" gives 40.0.
            return if (pct != null && pct > 0 && pct <= 100) orig * (1 - pct / 100) else orig
        }

    // Builds the form state from an existing API product.
    companion object {
        fun fromProduct(product: APIProduct): ProductFormState {
            val s = ProductFormState()
            s.title = product.title
            s.description = product.description ?: ""
            s.currency = product.currency
            s.discountPercent = product.discountValue?.let { formatNumber(it) } ?: ""
            s.priceOriginal = (product.originalPriceValue ?: product.priceValue)?.let { formatNumber(it) } ?: ""
            s.isFree = product.isFree
            s.status = product.status
            s.tags = product.tags ?: ""
            s.productUrl = product.productUrl ?: ""
            s.toxInfo = product.toxInfo ?: ""
            s.claimHoldMinutes = product.claimHoldMinutes?.toString() ?: ""
            s.claimOfferMinutes = product.claimOfferMinutes?.toString() ?: ""
            s.pickupFrom = isoToLocalDateTime(product.pickupFrom)
            s.pickupUntil = isoToLocalDateTime(product.pickupUntil)
            s.maxQuantityPerClaim = product.maxQuantityPerClaim?.toString() ?: ""
            s.originalRatingProduct = product.productRating
            s.originalRatingCompany = product.companyRating
            s.originalScanId = product.scanId
            s.marketplaceGroupId = product.groupId

            s.selectedCategoryIds = product.categories?.map { it.id }?.toSet() ?: emptySet()
            product.locations?.let { locs ->
                s.selectedLocationIds = locs.map { it.id }.toSet()
                // The location flagged primary wins, otherwise the first one. An empty list leaves
                // the primary id null.
                s.primaryLocationId = locs.firstOrNull { it.isPrimary }?.id ?: locs.firstOrNull()?.id
            }

            // Products with a postal code open in postal-code mode.
            val displayPostalCode = product.displayPostalCode
            // The form shows `displayPostalCode`, but change detection compares against
            // `postalCode`.
            if (displayPostalCode != null) {
                s.usesPostalCode = true
                s.postalCode = displayPostalCode
            }
            // Remember the loaded postal state so saving can tell what changed.
            s.loadedInPostalMode = s.usesPostalCode
            // Trimmed here so it can be compared with the trimmed input in `postalFields`.
            s.loadedPostalCode = product.postalCode?.trim()
            // A blank country code is kept as null; saving falls back to "DE".
            s.loadedCountryCode = product.countryCode?.trim()?.ifEmpty { null }

            // Gate when there are no named locations AND no postal code.
            s.requiresLocation = !((product.locations.isNullOrEmpty()) && (product.displayPostalCode == null))

            // Area the product came back with, kept as the original to detect changes.
            s.area = AreaDraft.of(product.area)
            s.originalArea = s.area

            // Keep the loaded media items as the original so changes can be diffed.
            val existing = product.media?.map { FormMediaItem.fromExisting(it) } ?: emptyList()
            // Both lists hold the same item objects. Only `mediaItems` is observable state, and
            // `originalMediaItems` stays as loaded.
            s.mediaItems.addAll(existing)
            s.originalMediaItems = existing

            return s
        }

        // Whole numbers without a decimal part, others as is.
        private fun formatNumber(value: Double): String {
            // Example: 5.0 becomes "5" and 5.5 becomes "5.5". Values beyond the `Long` range fail
            // the equality check and keep their `Double` text.
            val whole = value.toLong()
            return if (value == whole.toDouble()) whole.toString() else value.toString()
        }
    }

    fun toRequest(): ProductRequest {
        val orig = priceOriginalDouble
        // Example: price "20" with discount "25" gives 20 × 0.75 = 15.0. As in
        // `calculatedCurrentPrice`, a discount above 100 is ignored and the original price is kept.
        val currentPrice = if (orig != null) {
            val pct = discountPercentDouble
            if (pct != null && pct > 0 && pct <= 100) orig * (1 - pct / 100) else orig
        } else null
        // The original price is sent only with a positive discount. With no discount, the entered
        // price goes out as `price` and `priceCurrent` alone.
        val originalPrice = if ((discountPercentDouble ?: 0.0) > 0) priceOriginalDouble else null
        // An active area sends neither postal code nor country, and the `locationIds` argument below
        // is null then, so no location data goes out at all.
        val (postal, country) = if (area.on) Pair<String?, String?>(null, null) else postalFields()
        // Claim and pickup fields are sent only for free products. Hold minutes are clamped to
        // 15..10080 and offer minutes to 15..1440, so "5" is sent as 15. Non-numeric input is sent
        // as null, and so is a max quantity of 0 or less. Postal mode sends an empty location
        // list, while named mode with none selected sends null.
        return ProductRequest(
            title = title.trim(),
            description = description.ifEmpty { null },
            productUrl = productUrl.ifEmpty { null },
            price = currentPrice,
            currency = currency,
            priceOriginal = originalPrice,
            priceCurrent = currentPrice,
            discountPercent = discountPercentDouble,
            isFree = isFree,
            status = status,
            tags = tagsToList(tags)?.joinToString(","),
            ratingProduct = originalRatingProduct,
            ratingCompany = originalRatingCompany,
            scanId = originalScanId,
            toxInfo = toxInfo.ifEmpty { null },
            claimHoldMinutes = if (isFree) claimHoldMinutes.toIntOrNull()?.coerceIn(15, 10080) else null,
            claimOfferMinutes = if (isFree) claimOfferMinutes.toIntOrNull()?.coerceIn(15, 1440) else null,
            pickupFrom = if (isFree) pickupFrom?.let { localDateTimeToIso(it) } else null,
            pickupUntil = if (isFree) pickupUntil?.let { localDateTimeToIso(it) } else null,
            maxQuantityPerClaim = if (isFree) maxQuantityPerClaim.toIntOrNull()?.takeIf { it > 0 } else null,
            locationIds = if (area.on) null else (if (usesPostalCode) emptyList() else selectedLocationIds.toList().ifEmpty { null }),
            postalCode = postal,
            countryCode = country,
            categoryIds = selectedCategoryIds.toList().ifEmpty { null },
            groupId = marketplaceGroupId
        )
    }
}
