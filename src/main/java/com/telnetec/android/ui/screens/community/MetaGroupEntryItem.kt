package com.telnetec.android.ui.screens.community

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.navigation.NavController

import com.telnetec.android.R
import com.telnetec.android.ui.theme.TelneTecPrimary

/**
 * One meta entry of the community tab: Connect, Marketplace or a meta group with subgroups.
 */
@Composable
internal fun MetaGroupEntryItem(
    entry: MetaGroupEntry,
    navController: NavController,
) {
    when (entry) {
        // Connect and Marketplace match by equality, Subgroups by type, since each Subgroups
        // instance carries its own title, description and color.
        MetaGroupEntry.Connect -> {
            val icon = ImageVector.vectorResource(R.drawable.ic_community_connect)
            val tint = TelneTecPrimary
            val title = stringResource(R.string.community_connect_title)
            val subtitle = stringResource(R.string.community_connect_subtitle)
            // Click handler defined alongside the screen.
            val onClick = remember(navController) {
                // Only navController is a remember key because this handler captures no entry
                // data.
                NavigateToConnectAction(navController)
            }
            MetaEntryCard(
                icon = icon,
                tint = tint,
                title = title,
                subtitle = subtitle,
                onClick = onClick
            )
        }
        MetaGroupEntry.Marketplace -> {
            val icon = ImageVector.vectorResource(R.drawable.ic_community_marketplace)
            val tint = ColorYellow
            val title = stringResource(R.string.community_marketplace_title)
            val subtitle = stringResource(R.string.community_marketplace_subtitle)
            // Click handler defined alongside the screen.
            val onClick = remember(navController) {
                // As with Connect, keyed on navController alone, since nothing entry-specific
                // is captured.
                NavigateToMarketplaceAction(navController)
            }
            MetaEntryCard(
                icon = icon,
                tint = tint,
                title = title,
                subtitle = subtitle,
                onClick = onClick
            )
        }
        is MetaGroupEntry.Subgroups -> {
            // Subgroups use a built-in Material icon rather than a drawable resource.
            val icon = Icons.Default.Groups
            // Falls back to the primary color when the entry has no parsable color.
            val tint = entry.color?.let(::parseHexColor) ?: TelneTecPrimary
            val title = entry.title
            val subtitle = entry.description
            // Click handler defined alongside the screen.
            val onClick = remember(navController, entry) {
                // The entry is a remember key, so a different subgroup at this index gets a
                // fresh handler.
                OpenMetaGroupAction(navController, entry)
            }
            MetaEntryCard(
                icon = icon,
                tint = tint,
                title = title,
                subtitle = subtitle,
                onClick = onClick
            )
        }
    }
}
