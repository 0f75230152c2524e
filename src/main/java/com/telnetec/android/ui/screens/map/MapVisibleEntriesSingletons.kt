/*
 * Provides two close icons, both labelled with the localized close string, that differ in size and
 * opacity.
 */
package com.telnetec.android.ui.screens.map

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.telnetec.android.R

/**
 * 16 dp variant at 80% white.
 */
@Composable
internal fun CloseIconTinted() {
    Icon(Icons.Default.Close, stringResource(R.string.close), Modifier.size(16.dp), Color.White.copy(alpha = 0.8f))
}

/**
 * Default-size icon in full white.
 */
@Composable
internal fun CloseIconDefault() {
    Icon(Icons.Default.Close, stringResource(R.string.close), tint = Color.White)
}
