/*
 * Holds reliability counts, where percent defaults to 100.0 when not supplied.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

data class ReliabilityStats(
    val completed: Int     = 0,
    val cancelled: Int?    = null,
    @SerializedName("no_show") val noShow: Int = 0,
    val percent:   Double  = 100.0,
) {
    /**
     * A null cancelled count adds zero, e.g. 3 completed plus 1 no-show gives 4.
     */
    val total: Int get() = completed + noShow + (cancelled ?: 0)
}
