/*
 * Maps the membership status strings used in JSON to enum constants, each keeping its wire string
 * in rawValue and a capitalized label in displayName.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

enum class MemberStatus(val rawValue: String) {
    @SerializedName("pending") PENDING("pending"),
    @SerializedName("invited") INVITED("invited"),
    @SerializedName("active") ACTIVE("active"),
    @SerializedName("declined") DECLINED("declined"),
    @SerializedName("banned") BANNED("banned"),
    @SerializedName("moderator") MODERATOR("moderator"),
    @SerializedName("admin") ADMIN("admin"),
    @SerializedName("owner") OWNER("owner");

    /**
     * The when covers every constant, so adding a constant without a label here fails to compile.
     */
    val displayName: String
        get() = when (this) {
            PENDING -> "Pending"
            INVITED -> "Invited"
            ACTIVE -> "Active"
            DECLINED -> "Declined"
            BANNED -> "Banned"
            MODERATOR -> "Moderator"
            ADMIN -> "Admin"
            OWNER -> "Owner"
        }
}
