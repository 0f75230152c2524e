package com.telnetec.android.ui.screens.community

import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator

/**
 * The Marketplace meta group (`GET /groups/by-slug/marketplace`): its groups near the user, then
 * the offers (products) of the marketplace group.
 */
@Composable
fun MarketplaceScreen(navController: NavController) {
    MetaGroupScreen(
        navController = navController,
        fallbackTitle = stringResource(R.string.community_marketplace_title),
        subtitle = stringResource(R.string.community_marketplace_subtitle),
        groupsHeader = stringResource(R.string.community_marketplace_subgroups),
        loadGroup = { ServiceLocator.groupService.fetchGroupBySlug(MetaGroupSlug.MARKETPLACE) },
        offers = { products ->
            item(content = ComposableSingletonsMetaGroupScreens.offersHeader)
            when {
                products == null -> item(content = ComposableSingletonsMetaGroupScreens.offersLoadingIndicator)
                products.isEmpty() -> item(content = ComposableSingletonsMetaGroupScreens.noOffersMessage)
                else -> items(products, key = { "offer-${it.id}" }) { ProductItem(it, navController) }
            }
        },
    )
}
