package com.telnetec.android.community

import com.telnetec.android.data.model.APIError
import com.telnetec.android.data.model.APIGroup
import com.telnetec.android.data.remote.ApiException
import com.telnetec.android.ui.components.ListLoad
import com.telnetec.android.ui.screens.community.GroupFormError
import com.telnetec.android.ui.screens.community.GroupTextField
import com.telnetec.android.ui.screens.community.capCodePoints
import com.telnetec.android.ui.screens.community.communityGroupLists
import com.telnetec.android.ui.screens.community.groupTextLimitField
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

/** The rules the community screens rest on. */
class CommunityRulesTest {

    private fun group(id: String, kind: String? = null, parent: String? = null) =
        APIGroup(id = id, title = id, kind = kind, parentGroupId = parent)

    @Test
    fun discoverLeavesOutJoinedPendingMetaAndSubgroups() {
        val public = ListLoad.Loaded(listOf(group("a"), group("b"), group("c"), group("d", parent = "x"), group("m", kind = "meta")))
        val (mine, discover) = communityGroupLists(ListLoad.Loaded(listOf(group("a"))), public, pendingIds = setOf("b"))
        assertEquals(listOf("a"), mine.items.map { it.id })
        assertEquals(listOf("c"), discover.items.map { it.id })
        // Without the user's groups, membership is unknown: discover waits or fails with them.
        assertSame(ListLoad.NotLoaded, communityGroupLists(ListLoad.NotLoaded, public, emptySet()).second)
        val failed = ListLoad.Failed("offline")
        assertSame(failed, communityGroupLists(failed, public, emptySet()).second)
    }

    @Test
    fun groupTextsAreCutByCodePointsAndTooLongErrorsPointAtTheirField() {
        val emoji = "\uD83D\uDC1D" // one code point, two chars
        assertEquals(emoji.repeat(3), capCodePoints(emoji.repeat(5), max = 3))
        val tooLong = ApiException.Validation(listOf(APIError(path = "tags", code = "too_long", messageRaw = "tags must be at most 255 characters")))
        assertEquals(GroupTextField.TAGS, groupTextLimitField(tooLong))
        assertNull(groupTextLimitField(ApiException.Validation(listOf(APIError(path = "title", code = "required")))))
        // Editing the field an error points at clears it; other edits keep it.
        val error = GroupFormError("too long", GroupTextField.TAGS)
        assertNull(error.afterEdit(GroupTextField.TAGS))
        assertSame(error, error.afterEdit(GroupTextField.TITLE))
    }
}
