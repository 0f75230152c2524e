/*
 * Models one location of a product with optional coordinates, stock and distance, plus derived
 * numeric coordinates and a formatted distance label.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName
import java.util.Locale

data class ProductLocation(
    val id: String,
    val name: String,
    val address: String? = null,
    val latitude: String? = null,
    val longitude: String? = null,
    @SerializedName("is_primary")
    val isPrimary: Boolean = false,
    @SerializedName("stock_quantity")
    val stockQuantity: Int? = null,
    @SerializedName("availability_status")
    val availabilityStatus: String = "available",
    // Distance fields (optional)
    val distance: Double? = null,
    @SerializedName("distance_unit")
    val distanceUnit: String? = null
) {
    /**
     * Coordinates are held as strings, so null or non-numeric text yields null instead of
     * throwing.
     */
    val latitudeDouble: Double? get() = latitude?.toDoubleOrNull()
    val longitudeDouble: Double? get() = longitude?.toDoubleOrNull()

    /**
     * Uses one decimal in the default locale and falls back to "km" when no unit is set, so 2.345
     * with no unit gives "2.3 km" ("2,3 km" in comma locales); it is null when distance is null.
     */
    val distanceString: String?
        get() = distance?.let { String.format(Locale.getDefault(), "%.1f %s", it, distanceUnit ?: "km") }
}
