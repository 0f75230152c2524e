package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * Un post, un événement ou un produit localisé sur la carte des zones.
 */
data class AreaMapEntry(
    val kind: String,
    @SerializedName("id") val entryId: String,
    val title: String? = null,
    @SerializedName("start_time") val startTime: String? = null,
    @SerializedName("area_latitude") val areaLatitude: Double? = null,
    @SerializedName("area_longitude") val areaLongitude: Double? = null,
    @SerializedName("area_radius_km") val areaRadiusKm: Double? = null
) {
    /** Clef unique au sein de la carte (type, puis identifiant). */
    val key: String get() = "$kind-$entryId"

    /** Zone portée par le contenu, construite à partir de la position et du rayon. */
    val area: EntryArea? get() = EntryArea.from(areaLatitude, areaLongitude, areaRadiusKm)

    /** `true` pour un type connu : post, event ou product. */
    val isKnownKind: Boolean get() = kind == "post" || kind == "event" || kind == "product"
}
