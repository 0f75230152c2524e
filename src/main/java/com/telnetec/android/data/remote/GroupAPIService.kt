package com.telnetec.android.data.remote

import com.telnetec.android.data.model.GroupRequest
import com.telnetec.android.data.model.ParentGroupChange
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject

/**
 * Null means no filter was given; only a non-null empty list counts as an empty filter.
 */
fun isEmptyCategoryFilter(categoryIds: List<String>?): Boolean =
    categoryIds?.isEmpty() == true

fun groupRequestBody(
    gson: Gson,
    request: GroupRequest,
    parent: ParentGroupChange,
    sendClears: Boolean = false,
): JsonObject {
    val body = gson.toJsonTree(request).asJsonObject
    // With sendClears, null fields are written out so the update clears them. Categories are
    // cleared with an empty array, not null.
    if (sendClears) {
        if (request.description == null) body.add("description", JsonNull.INSTANCE)
        if (request.tags == null) body.add("tags", JsonNull.INSTANCE)
        if (request.categoryIds == null) body.add("category_ids", JsonArray())
    }
    // Unchanged omits parent_group_id; MoveToTopLevel sends an explicit null.
    when (parent) {
        is ParentGroupChange.Unchanged -> Unit
        is ParentGroupChange.MoveUnder -> body.addProperty("parent_group_id", parent.parentGroupId)
        is ParentGroupChange.MoveToTopLevel -> body.add("parent_group_id", JsonNull.INSTANCE)
    }
    return body
}
