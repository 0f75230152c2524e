/*
 * Holds a product as read from JSON through Gson's serialized names, and derives the values that
 * display and lookup code reads from it. Prices, discount and ratings arrive as strings and are
 * parsed to doubles on each read, giving null when missing or not numeric. Media and location
 * helpers read from the attached lists, and coordinates come from the chosen location rather than
 * the top-level latitude and longitude fields. No derived value is cached, so every property
 * recomputes from the constructor values on each access.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName
import java.util.Locale

data class APIProduct(
    val id: String,
    val creator: String = "",
    val title: String,
    val description: String? = null,
    @SerializedName("product_url") val productUrl: String? = null,
    val price: String? = null,
    val currency: String = "EUR",
    @SerializedName("price_original") val priceOriginal: String? = null,
    @SerializedName("price_current") val priceCurrent: String? = null,
    @SerializedName("discount_percent") val discountPercent: String? = null,
    @SerializedName("is_free") val isFree: Boolean = false,
    val status: ProductStatus = ProductStatus.PUBLISHED,
    @SerializedName("group_id") val groupId: String? = null,
    @SerializedName("group_title") val groupTitle: String? = null,
    val tags: String? = null,
    @SerializedName("rating_product") val ratingProduct: String? = null,
    @SerializedName("rating_company") val ratingCompany: String? = null,
    @SerializedName("scan_id") val scanId: String? = null,
    @SerializedName("tox_info") val toxInfo: String? = null,
    @SerializedName("claim_hold_minutes") val claimHoldMinutes: Int? = null,
    @SerializedName("claim_offer_minutes") val claimOfferMinutes: Int? = null,
    @SerializedName("pickup_from") val pickupFrom: String? = null,
    @SerializedName("pickup_until") val pickupUntil: String? = null,
    @SerializedName("max_quantity_per_claim") val maxQuantityPerClaim: Int? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
    val categories: List<APICategorySummary>? = null,
    val media: List<EntityMedia>? = null,
    val locations: List<ProductLocation>? = null,
    @SerializedName("is_favorite") val isFavorite: Boolean? = null,
    @SerializedName("postal_code") val postalCode: String? = null,
    @SerializedName("country_code") val countryCode: String? = null,
    @SerializedName("postal_city") val postalCity: String? = null,
    // The wire's plain `latitude`/`longitude` hold an approximate position.
    @SerializedName("latitude") val approximateLatitude: Double? = null,
    @SerializedName("longitude") val approximateLongitude: Double? = null,
    @SerializedName("location_approximate") val locationApproximate: Boolean? = null,
    @SerializedName("area_latitude") val areaLatitude: Double? = null,
    @SerializedName("area_longitude") val areaLongitude: Double? = null,
    @SerializedName("area_radius_km") val areaRadiusKm: Double? = null,
    @SerializedName("is_primary") val isPrimary: Boolean? = null,
    @SerializedName("stock_quantity") val stockQuantity: Int? = null,
    @SerializedName("availability_status") val availabilityStatus: String? = null
) {
    // Built by EntryArea.from from the three area fields on each read.
    val area: EntryArea?
        get() = EntryArea.from(areaLatitude, areaLongitude, areaRadiusKm)

    // The current price wins over the plain price: priceCurrent "9.50" with price "12" gives 9.5.
    // A non-numeric priceCurrent gives null instead of falling back to price.
    val priceValue: Double?
        get() = (priceCurrent ?: price)?.toDoubleOrNull()

    val originalPriceValue: Double?
        get() = priceOriginal?.toDoubleOrNull()

    val discountValue: Double?
        get() = discountPercent?.toDoubleOrNull()

    val productRating: Double?
        get() = ratingProduct?.toDoubleOrNull()

    val companyRating: Double?
        get() = ratingCompany?.toDoubleOrNull()

    val formattedPrice: String
        get() {
            // Checked before the price, so a free product shows "Free" even if it carries a price.
            if (isFree) return "Free"
            val value = priceValue ?: return "N/A"
            // Uses the device locale, so 9.5 with "EUR" reads "9.50 EUR", or "9,50 EUR" where the
            // decimal separator is a comma.
            return "%.2f %s".format(Locale.getDefault(), value, currency)
        }

    // A missing or unparseable discount counts as 0.0, so it is not a sale. A free product is
    // never on sale.
    val isOnSale: Boolean
        get() = !isFree && (discountValue ?: 0.0) > 0.0

    // "a, ,b " becomes ["a", "b"]: items are trimmed and blanks dropped. Null tags give an empty
    // list.
    val tagsArray: List<String>
        get() = tags?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

    val hasMedia: Boolean
        get() = !media.isNullOrEmpty()

    val primaryImage: EntityMedia?
        get() = media?.primaryImage

    val primaryVideo: EntityMedia?
        get() = media?.primaryVideo

    val images: List<EntityMedia>
        get() = media?.images ?: emptyList()

    val videos: List<EntityMedia>
        get() = media?.videos ?: emptyList()

    // Takes the first location flagged primary, else the first one. Gives null when the list is
    // null or empty.
    val primaryLocation: ProductLocation?
        get() = locations?.firstOrNull { it.isPrimary } ?: locations?.firstOrNull()

    // Comes from the chosen location, not from approximateLatitude.
    val latitudeDouble: Double?
        get() = primaryLocation?.latitudeDouble

    val longitudeDouble: Double?
        get() = primaryLocation?.longitudeDouble

    val locationIds: List<String>
        get() = locations?.map { it.id } ?: emptyList()

    // False when there are no locations, since locationIds is then empty.
    fun isAvailable(atLocationId: String): Boolean =
        locationIds.contains(atLocationId)

    // If ids repeat, the first match is returned.
    fun location(withId: String): ProductLocation? =
        locations?.firstOrNull { it.id == withId }

    // The trimmed postal code, shown only while no location is attached.
    val displayPostalCode: String?
        get() {
            val postal = postalCode?.trim() ?: return null
            // A blank postal code gives null, as does any attached location.
            return postal.takeIf { it.isNotEmpty() && locations.isNullOrEmpty() }
        }

    // Absent = not favorited.
    val favorited: Boolean
        get() = isFavorite ?: false
}
