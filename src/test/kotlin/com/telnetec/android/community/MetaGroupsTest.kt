package com.telnetec.android.community

import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIGroup
import kotlinx.coroutines.runBlocking
import org.junit.Test

class MetaGroupsTest : CommunityTestBase() {

    /** The meta group with [slug], made by the admin the first time a test asks for it. */
    private fun metaGroup(slug: String, title: String): APIGroup =
        runCatching { groups { fetchGroupBySlug(slug) } }.getOrNull()
            ?: rawGroup("title" to title, "kind" to "meta", "slug" to slug, "visibility" to "public")

    @Test
    fun listsConnectAndMetaGroupSubgroupsNearThePosition() {
        val user = signUp()
        asAdmin()
        val connect = metaGroup("connect", "Connect")
        val quarters = rawGroup("title" to "Quarters $token", "kind" to "meta", "visibility" to "public")
        rawGroup("title" to "Near choir $token", "parent_group_id" to connect.id, "latitude" to 48.14, "longitude" to 11.58)
        rawGroup("title" to "Far choir $token", "parent_group_id" to connect.id, "latitude" to 40.0, "longitude" to 3.0)
        rawGroup("title" to "Old town $token", "parent_group_id" to quarters.id, "latitude" to 48.13, "longitude" to 11.57)
        signIn(user.email, user.password)
        placeDeviceAt(48.137, 11.575)
        launchApp()

        tap(str(R.string.tab_community))
        tap(str(R.string.community_connect_title))
        waitForText("Near choir $token")
        waitForGone("Far choir $token")
        tapIcon(str(R.string.back))
        tap("Quarters $token")
        waitForText("Old town $token")
    }
}
