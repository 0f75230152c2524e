/*
 * Checks the community tab's meta groups. Connect and a further meta group list their subgroups
 * near the device, and Marketplace lists its groups and its offers. Connect and Marketplace have
 * fixed slugs and titles without the test's token, so all tests share them, while each subgroup
 * carries the token.
 */
package com.telnetec.android.community

import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIGroup
import com.telnetec.android.data.model.ProductRequest
import com.telnetec.android.data.model.ProductStatus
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
        // The device sits at 48.137, 11.575. Near choir is well under a kilometre away and Far
        // choir, at 40.0, 3.0, is over 900 km away, so only the first may be listed.
        rawGroup("title" to "Far choir $token", "parent_group_id" to connect.id, "latitude" to 40.0, "longitude" to 3.0)
        rawGroup("title" to "Old town $token", "parent_group_id" to quarters.id, "latitude" to 48.13, "longitude" to 11.57)
        signIn(user.email, user.password)
        // The fix is placed before the app starts.
        placeDeviceAt(48.137, 11.575)
        launchApp()

        press(str(R.string.tab_community))
        press(str(R.string.community_connect_title))
        see("Near choir $token")
        waitForGone("Far choir $token")
        pressIcon(str(R.string.back))
        press("Quarters $token")
        see("Old town $token")
    }

    @Test
    fun marketplaceListsItsGroupsAndOffers() {
        val user = signUp()
        asAdmin()
        val marketplace = metaGroup("marketplace", "Marketplace")
        rawGroup("title" to "Flea market $token", "parent_group_id" to marketplace.id, "latitude" to 48.14, "longitude" to 11.58)
        asHost()
        // The host joins the marketplace before offering the product in it.
        groups { joinGroup(marketplace.id) }
        runBlocking {
            ServiceLocator.productService.createProduct(
                ProductRequest(title = "Honey jar $token", status = ProductStatus.PUBLISHED, groupId = marketplace.id),
            )
        }
        signIn(user.email, user.password)
        placeDeviceAt(48.137, 11.575)
        launchApp()

        press(str(R.string.tab_community))
        press(str(R.string.community_marketplace_title))
        see("Flea market $token")
        see(str(R.string.community_marketplace_offers))
        see("Honey jar $token")
    }
}
