/*
 * Bundles an icon, a label and a click callback for one action.
 */
package com.telnetec.android.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class DetailAction(
    val icon: ImageVector,
    val label: String,
    val onClick: () -> Unit,
)
