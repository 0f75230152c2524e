/*
 * Creates a private group through the form as the host, then renames it and checks through the
 * service that the rename kept it private.
 */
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

        press(str(R.string.tab_community))
        pressIcon(str(R.string.community_create_group))
        typeInto(0, "Knitting $token")
        press(str(R.string.community_private))
        pressButton(str(R.string.tab_create))
        // The form closes; the new group is among the host's groups.
        openGroup("Knitting")
        see(str(R.string.community_private))
        press(str(R.string.community_edit_group))
        see(str(R.string.community_title_label))
        typeInto(0, "Crochet $token")
        pressButton(str(R.string.action_save))
        see("Crochet $token")
        // single fails unless exactly one of the host's groups bears the new title, so an extra
        // copy left by the rename would fail here too.
        val saved = groups { fetchGroups(mine = true) }.single { it.title == "Crochet $token" }
        assertEquals(Visibility.PRIVATE, saved.visibility)
    }
}
