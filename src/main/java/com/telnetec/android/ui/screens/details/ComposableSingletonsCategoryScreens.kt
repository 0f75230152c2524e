/*
 * Provides the book-style icon for category info as one shared lambda, so callers can drop it
 * straight into an icon slot.
 */
package com.telnetec.android.ui.screens.details

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telnetec.android.R
import com.telnetec.android.ui.theme.TelneTecPrimary

/**
 * Holds composable lambdas that capture nothing, so one instance is shared
 * by every call site.
 */
@Suppress("FunctionName", "ktlint:standard:function-naming")
internal object ComposableSingletonsCategoryScreens {
    @JvmField
    internal val categoryInfoIcon: @Composable () -> Unit =
        @Composable {
            // The description is looked up each time the icon is composed, so it follows the
            // current locale. Size and tint are fixed here, not passed in.
            Icon(
                Icons.AutoMirrored.Outlined.MenuBook,
                contentDescription = stringResource(R.string.detail_category_info),
                modifier = Modifier.size(26.dp),
                tint = TelneTecPrimary
            )
        }
}
