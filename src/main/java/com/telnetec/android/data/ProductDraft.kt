/*
 * Holds the editable, mostly string-typed form state of a product being created, with defaults for
 * every field, and reports whether the user has entered any meaningful input.
 */
package com.telnetec.android.data

/**
 * Editable form state of a product that is still being created.
 */
data class ProductDraft(
    var title: String = "",
    var price: String = "",
    var currency: String = "EUR",
    var isFree: Boolean = false,
    var description: String = "",
    var selectedCategoryIds: List<String> = emptyList(),
    var selectedLocationIds: List<String> = emptyList(),
    var primaryLocationId: String? = null,
    var priceOriginal: String = "",
    var discountPercent: String = "",
    var productUrl: String = "",
    var tags: String = "",
    var toxInfo: String = "",
    var status: String = "draft",
    var claimHoldMinutes: String = "",
    var claimOfferMinutes: String = "",
    var pickupFrom: String? = null,
    var pickupUntil: String? = null,
    var maxQuantityPerClaim: String = "",
    var usesPostalCode: Boolean = false,
    var postalCode: String = "",
    var currentStepRaw: Int = 0,
    var savedAt: String = ""
) {
    /**
     * Checks only title, description, price, selected categories, selected locations and postal
     * code, so a fresh default draft gives false, and a draft with only tags or a product URL
     * filled in also gives false.
     */
    val hasContent: Boolean
        get() = title.isNotEmpty() || description.isNotEmpty() ||
            price.isNotEmpty() || selectedCategoryIds.isNotEmpty() ||
            selectedLocationIds.isNotEmpty() || postalCode.isNotEmpty()
}
