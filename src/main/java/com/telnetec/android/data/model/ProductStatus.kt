/*
 * Lists the product states, each paired with the lowercase string Gson uses for it in JSON.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

enum class ProductStatus(val rawValue: String) {
    @SerializedName("draft") DRAFT("draft"),
    @SerializedName("published") PUBLISHED("published"),
    @SerializedName("cancelled") CANCELLED("cancelled"),
    @SerializedName("deleted") DELETED("deleted"),
}
