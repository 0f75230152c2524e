package com.telnetec.android.community

import com.telnetec.android.R
import com.telnetec.android.data.model.Visibility
import org.junit.Assert.assertEquals
import org.junit.Test

class GroupFormTest : CommunityTestBase() {

    @Test
    fun createsAPrivateGroupAndRenamesIt() {
        asHost()
        launchApp()

        tap(str(R.string.tab_community))
        tapIcon(str(R.string.community_create_group))
        typeInto(0, "Knitting $token")
        tap(str(R.string.community_private))
        tapButton(str(R.string.tab_create))
        // The form closes; the new group is among the host's groups.
        openGroup("Knitting")
        waitForText(str(R.string.community_private))
        tap(str(R.string.community_edit_group))
        waitForText(str(R.string.community_title_label))
        typeInto(0, "Crochet $token")
        tapButton(str(R.string.action_save))
        waitForText("Crochet $token")
        val saved = groups { fetchGroups(mine = true) }.single { it.title == "Crochet $token" }
        assertEquals(Visibility.PRIVATE, saved.visibility)
    }
}
