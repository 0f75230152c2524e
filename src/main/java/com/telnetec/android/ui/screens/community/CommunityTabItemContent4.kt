package com.telnetec.android.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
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

class CommunityTabItemContent4(
    private val items: List<MetaGroupEntry>,
    private val navController: NavController,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        // The index must be within items; the lazy list supplies it from its count.
        val entry = items[index]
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
                    `CommunityTabScreenKt$CommunityTabScreen$3$3$1$3$1$1`(navController) as () -> Unit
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
                val tint = colorYellow
                val title = stringResource(R.string.community_marketplace_title)
                val subtitle = stringResource(R.string.community_marketplace_subtitle)
                // Click handler defined alongside the screen.
                val onClick = remember(navController) {
                    // As with Connect, keyed on navController alone, since nothing entry-specific
                    // is captured.
                    `CommunityTabScreenKt$CommunityTabScreen$3$3$1$3$2$1`(navController) as () -> Unit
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
                    `CommunityTabScreenKt$CommunityTabScreen$3$3$1$3$4$1`(navController, entry) as () -> Unit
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
}
