/*
 * Enumerates the kinds of item a report can target; each constant carries one lowercase wire
 * string, used both in its SerializedName and in rawValue.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * Gson reads and writes the SerializedName values, while rawValue exposes the identical string for
 * use outside Gson.
 */
enum class ReportContentType(val rawValue: String) {
    @SerializedName("comment") COMMENT("comment"),
    @SerializedName("group_message") GROUP_MESSAGE("group_message"),
    @SerializedName("direct_message") DIRECT_MESSAGE("direct_message"),
    @SerializedName("post") POST("post"),
    @SerializedName("user") USER("user"),
    @SerializedName("location") LOCATION("location"),
    @SerializedName("event") EVENT("event"),
    @SerializedName("group") GROUP("group"),
    @SerializedName("product") PRODUCT("product")
}
