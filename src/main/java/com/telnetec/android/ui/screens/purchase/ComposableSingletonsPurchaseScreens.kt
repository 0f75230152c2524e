/*
 * Holds one shared composable lambda that draws a filled check-circle icon with no content
 * description, tinted with the primary colour, so every use reuses the same instance.
 */
package com.telnetec.android.ui.screens.purchase

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.telnetec.android.ui.theme.TelneTecPrimary

internal object ComposableSingletonsPurchaseScreens {
    @JvmField
    val selectedRadiusIcon: @Composable (() -> Unit) = @Composable {
        Icon(
            Icons.Filled.CheckCircle,
            contentDescription = null,
            tint = TelneTecPrimary,
        )
    }
}
