/*
 * Bundles one content-type option: a string key, an Int label and a Compose ImageVector icon.
 */
package com.telnetec.android.ui.screens.discover

import androidx.compose.ui.graphics.vector.ImageVector

data class ContentTypeOption(
    val key: String,
    val labelRes: Int,
    val icon: ImageVector
)
