/*
 * One tab-bar entry: its route, label resource, normal and selected icons, and an optional icon
 * resource id.
 */
package com.telnetec.android.ui.navigation

import androidx.compose.ui.graphics.vector.ImageVector

data class TabItem(
    val route: String,
    val labelRes: Int,
    val icon: ImageVector,
    val selectedIcon: ImageVector,
    val iconRes: Int? = null,
)
