package com.telnetec.android.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.telnetec.android.R
import com.telnetec.android.ui.components.LoadingView

/**
 * Fixed lazy-list items of the meta group screens: loading indicators,
 * empty-state lines and the marketplace section header.
 */
internal object ComposableSingletonsMetaGroupScreens {
    /**
     * Strings are looked up when the item composes, not when this object is created, so the text
     * follows the current locale and configuration.
     */
    internal val noPositionMessage: @Composable LazyItemScope.() -> Unit = {
        MetaEmptyLine(stringResource(R.string.community_meta_no_position))
    }
    /**
     * Renders the same content as groupsLoadingIndicator but is a separate instance.
     */
    internal val offersLoadingIndicator: @Composable LazyItemScope.() -> Unit = {
        LoadingView()
    }
    internal val noGroupsMessage: @Composable LazyItemScope.() -> Unit = {
        MetaEmptyLine(stringResource(R.string.community_meta_no_groups))
    }
    internal val noOffersMessage: @Composable LazyItemScope.() -> Unit = {
        MetaEmptyLine(stringResource(R.string.community_meta_no_offers))
    }
    internal val groupsLoadingIndicator: @Composable LazyItemScope.() -> Unit = {
        LoadingView()
    }
    internal val offersHeader: @Composable LazyItemScope.() -> Unit = {
        MetaSectionHeader(stringResource(R.string.community_marketplace_offers))
    }
}
