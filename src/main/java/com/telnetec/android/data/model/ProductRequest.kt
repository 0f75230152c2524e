/*
 * Holds a product's fields for a JSON request built with Gson. Only title is required; every other
 * field is nullable and has a default, so callers set just what they need. Annotated properties
 * use snake_case keys, for example productUrl is written as product_url.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * Three defaults are not null: currency is EUR, isFree is false and status is DRAFT, which Gson
 * writes as draft through the enum's annotation. Under Gson's default settings, null fields are
 * left out of the JSON.
 */
data class ProductRequest(
    val title: String,
    val description: String? = null,
    @SerializedName("product_url") val productUrl: String? = null,
    val price: Double? = null,
    val currency: String? = "EUR",
    @SerializedName("price_original") val priceOriginal: Double? = null,
    @SerializedName("price_current") val priceCurrent: Double? = null,
    @SerializedName("discount_percent") val discountPercent: Double? = null,
    @SerializedName("is_free") val isFree: Boolean? = false,
    val status: ProductStatus? = ProductStatus.DRAFT,
    val tags: String? = null,
    @SerializedName("rating_product") val ratingProduct: Double? = null,
    @SerializedName("rating_company") val ratingCompany: Double? = null,
    @SerializedName("scan_id") val scanId: String? = null,
    @SerializedName("tox_info") val toxInfo: String? = null,
    @SerializedName("claim_hold_minutes") val claimHoldMinutes: Int? = null,
    @SerializedName("claim_offer_minutes") val claimOfferMinutes: Int? = null,
    @SerializedName("pickup_from") val pickupFrom: String? = null,
    @SerializedName("pickup_until") val pickupUntil: String? = null,
    @SerializedName("max_quantity_per_claim") val maxQuantityPerClaim: Int? = null,
    @SerializedName("location_ids") val locationIds: List<String>? = null,
    @SerializedName("postal_code") val postalCode: String? = null,
    @SerializedName("country_code") val countryCode: String? = null,
    @SerializedName("category_ids") val categoryIds: List<String>? = null,
    @SerializedName("group_id") val groupId: String? = null,
)
