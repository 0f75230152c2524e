/*
 * Fixed preference keys, each holding one JSON form draft in DraftStorageService.
 */
package com.telnetec.android.data

enum class DraftKey(val rawValue: String) {
    NEW_LOCATION("draft_new_location"),
    NEW_EVENT("draft_new_event"),
    NEW_PRODUCT("draft_new_product"),
    NEW_POST("draft_new_post"),
}
