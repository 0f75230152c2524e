/*
 * Supplies the image editor dialog's two button labels as composables: a white cancel text and a
 * bold apply text in the theme's primary color, both from string resources.
 */
package com.telnetec.android.ui.components.imageedit

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.telnetec.android.R
import com.telnetec.android.ui.theme.TelneTecPrimary

/** Localized labels for the image editor dialog buttons. */

@Composable
internal fun cancelLabel() {
    Text(stringResource(R.string.action_cancel), color = Color.White)
}

@Composable
internal fun applyLabel() {
    // The bold primary color sets the apply label apart from the plain white cancel label.
    Text(
        stringResource(R.string.image_editor_apply),
        color = TelneTecPrimary,
        fontWeight = FontWeight.Bold,
    )
}
